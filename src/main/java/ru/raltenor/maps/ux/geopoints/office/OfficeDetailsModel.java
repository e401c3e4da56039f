/*
 * Wraps three office lookups as remote tasks. Each method turns a Long id into its string form,
 * pairs a request (or none) with a cursor handler keyed by that string, and passes both with the
 * caller's callback to the inherited execute. Two methods deliver a CursorResult and one a
 * ServicesResponse. The class keeps no state of its own, so the methods can be called in any order
 * and more than once.
 */
package ru.raltenor.maps.ux.geopoints.office;

import java.util.ArrayList;

import ru.raltenor.base.mvp.Callback;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.common.LegalRemoteTask;
import ru.raltenor.maps.services.handlers.geopoints.OfficeStatusCursorHandler;
import ru.raltenor.maps.services.handlers.geopoints.ServiceLinkCursorHandler;
import ru.raltenor.maps.services.info.request.OfficeStatusRequest;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ui.results.ServicesResponse;

public class OfficeDetailsModel extends LegalRemoteTask {

    public OfficeDetailsModel(ViewHost vh) {
        super(vh);
    }

    /**
     * No request body; the handler gets the id as a string and false.
     */
    public void loadStoredOffice(Callback<CursorResult, Void> callback, Long poiId) {
        execute(null, new OfficeStatusCursorHandler(String.valueOf(poiId), false), callback);
    }

    /**
     * Sends a status request for this single id. A null id becomes the string "null", since
     * String.valueOf takes the Object overload.
     */
    public void loadOfficeDetails(Callback<CursorResult, Void> callback, Long poiId) {
        // The request takes a list of ids, so the single id goes into a one-element list; the two
        // true flags are passed to the request as they stand.
        ArrayList<String> poiIds = new ArrayList<String>();
        poiIds.add(String.valueOf(poiId));
        OfficeStatusRequest officeStatusRequest = new OfficeStatusRequest(poiIds, true, true);
        execute(officeStatusRequest, new OfficeStatusCursorHandler(String.valueOf(poiId)), callback);
    }

    /**
     * No request body; the handler is keyed by the office id as a string.
     */
    public void loadOfficeServices(Callback<ServicesResponse, Void> callback, Long officeId) {
        execute(null, new ServiceLinkCursorHandler(String.valueOf(officeId)), callback);
    }
}
