/*
 * Calls the same bank_objects endpoint as BankObjectsRequest but adds date, a parameter marked
 * optional that is set from the constructor.
 */
package ru.raltenor.maps.services.info.request;

import ru.raltenor.base.services.request.Endpoint;
import ru.raltenor.base.services.request.OptionalParam;
import ru.raltenor.base.services.request.Param;
import ru.raltenor.maps.services.info.InfoService;

@Endpoint(path = "/Info/bank_objects")
public class BankObjectsDateRequest extends InfoService {

    @OptionalParam
    @Param
    public String date;

    public BankObjectsDateRequest(String date) {
        this.date = date;
    }

}
