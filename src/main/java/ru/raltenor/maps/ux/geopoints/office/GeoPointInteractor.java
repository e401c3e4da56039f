/*
 * Loads one ATM's status by wrapping its id in a one-element list for the shared status request.
 * The cursor handler also receives the id.
 */
package ru.raltenor.maps.ux.geopoints.office;

import java.util.ArrayList;

import ru.raltenor.base.mvp.Callback;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.services.info.request.AtmStatusRequest;
import ru.raltenor.maps.services.handlers.geopoints.AtmStatusCursorHandler;
import ru.raltenor.maps.common.LegalRemoteTask;
import ru.raltenor.maps.ui.results.CursorResult;

public class GeoPointInteractor extends LegalRemoteTask {

    public GeoPointInteractor(ViewHost host) {
        super(host);
    }

    public void loadPoint(Callback<CursorResult, Void> callback, Long pointId) {
        ArrayList<String> id = new ArrayList<>();
        // String.valueOf turns a null id into the text "null" instead of throwing.
        id.add(String.valueOf(pointId));
        execute(new AtmStatusRequest(id), new AtmStatusCursorHandler(String.valueOf(pointId)), callback);
    }
}
