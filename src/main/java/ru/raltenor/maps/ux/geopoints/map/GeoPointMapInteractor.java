/*
 * Loads map points for a query by handing a bank-objects request and a cursor handler built from
 * that query to the execute method inherited from LegalRemoteTask. The result reaches the caller's
 * callback as a CursorResult, and nothing is kept between calls.
 */
package ru.raltenor.maps.ux.geopoints.map;

import ru.raltenor.base.mvp.Callback;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.services.handlers.geopoints.AtmObjectsCursorHandler;
import ru.raltenor.maps.services.info.request.BankObjectsRequest;
import ru.raltenor.maps.common.LegalRemoteTask;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ux.geopoints.list.GeoPointQuery;

public class GeoPointMapInteractor extends LegalRemoteTask {
    public GeoPointMapInteractor(ViewHost host) {
        super(host);
    }

    /**
     * Runs a BankObjectsRequest whose result goes through a cursor handler built with query; the
     * callback receives the CursorResult.
     */
    public void loadPoints(Callback<CursorResult, Void> callback, GeoPointQuery query){
        execute(new BankObjectsRequest(), new AtmObjectsCursorHandler(
                false,query
        ),callback);
    }
}
