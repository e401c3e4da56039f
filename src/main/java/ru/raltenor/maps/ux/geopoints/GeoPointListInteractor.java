/*
 * Starts remote status loads for lists of point identifiers. Each method pairs one request with a
 * fresh parser and passes both, with the caller's callback, to the inherited execute, which
 * reports a CursorResult.
 */
package ru.raltenor.maps.ux.geopoints;

import java.util.List;

import ru.raltenor.base.mvp.Callback;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.services.info.request.AtmStatusRequest;
import ru.raltenor.maps.services.info.request.OfficeStatusRequest;
import ru.raltenor.maps.services.handlers.geopoints.AtmStatusStreamParser;
import ru.raltenor.maps.services.handlers.geopoints.OfficeStatusStreamParser;
import ru.raltenor.maps.common.LegalRemoteTask;
import ru.raltenor.maps.ui.results.CursorResult;

public class GeoPointListInteractor extends LegalRemoteTask {

    public GeoPointListInteractor(ViewHost host) {
        super(host);
    }

    /**
     * The strings go into an ATM status request that is parsed as a stream. The list is passed on
     * as it is, without any check here for empty or null.
     */
    public void loadPointsByIds(Callback<CursorResult, Void> callback, List<String> list) {
        execute(new AtmStatusRequest(list), new AtmStatusStreamParser(), callback);
    }

    public void loadPointsByCodes(Callback<CursorResult, Void> callback, List<String> list) {
        // The two false flags are handed to the office status request as they stand.
        execute(new OfficeStatusRequest(list, false, false), new OfficeStatusStreamParser(), callback);
    }
}
