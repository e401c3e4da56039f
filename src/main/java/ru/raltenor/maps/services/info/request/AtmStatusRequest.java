/*
 * Requests the status of the ATMs whose ids are passed in, sent as the id parameter to the
 * atm_status endpoint under the Info base URL.
 */
package ru.raltenor.maps.services.info.request;

import java.util.List;

import ru.raltenor.base.services.request.Endpoint;
import ru.raltenor.base.services.request.Param;
import ru.raltenor.maps.services.info.InfoService;

@Endpoint(path = "/Info/atm_status/1.1")
public class AtmStatusRequest extends InfoService {

    @Param
    public List<String> id;


    public AtmStatusRequest(List<String> atmsIds) {
        this.id = atmsIds;
    }

}
