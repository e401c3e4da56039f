/*
 * Holds an office's service items as an array; isEmpty treats null and length zero alike.
 */
package ru.raltenor.maps.ui.results;

import ru.raltenor.maps.services.responses.geopoints.ServiceLinkJoinServiceItem;

/**
 * The services of one office, read from the provider; services stays null when it has none.
 */
public class ServicesResponse {
    public ServiceLinkJoinServiceItem[] services;

    public boolean isEmpty() {
        return services == null || services.length == 0;
    }
}
