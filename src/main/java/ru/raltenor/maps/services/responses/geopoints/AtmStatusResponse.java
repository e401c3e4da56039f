/*
 * Response holding an array of AtmStatusItem entries under states.
 */
package ru.raltenor.maps.services.responses.geopoints;

import ru.raltenor.base.services.ServiceResponse;

public class AtmStatusResponse extends ServiceResponse {

    public AtmStatusItem[] states;

}
