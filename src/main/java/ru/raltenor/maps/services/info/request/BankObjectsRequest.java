/*
 * Calls the bank_objects endpoint with no parameters of its own.
 */
package ru.raltenor.maps.services.info.request;

import ru.raltenor.base.services.request.Endpoint;
import ru.raltenor.maps.services.info.InfoService;

@Endpoint(path = "/Info/bank_objects")
public class BankObjectsRequest extends InfoService {

}
