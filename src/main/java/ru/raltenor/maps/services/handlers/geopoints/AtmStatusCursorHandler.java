/*
 * Provider-backed reader built on AtmStatusStreamParser. A stream response is still parsed and
 * written by the parent. loadResponse reads back from DbGeoPoints.getAtmUri for the given id.
 */
package ru.raltenor.maps.services.handlers.geopoints;

import android.database.Cursor;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.AtmStatusResponse;
import ru.raltenor.maps.ui.results.CursorResult;

/**
 * Reads the cached status rows for one ATM id; the rows are written by the status stream parser.
 */
@ResponseClass(AtmStatusResponse.class)
public class AtmStatusCursorHandler extends AtmStatusStreamParser {

    /**
     * Nothing in this class assigns synced, so it stays null and hasData falls back to the
     * parent's update-time check.
     */
    private Boolean synced = null;
    private final String atmId;

    public AtmStatusCursorHandler(String atmId) {
        this.atmId = atmId;
    }

    @Override
    protected Object loadResponse() {
        return buildResult();
    }

    @Override
    public boolean hasData() {
        if (synced == null) return super.hasData();
        return !synced;
    }

    @Override
    protected CursorResult buildResult() {
        Cursor cursor = queryCursor();
        CursorResult result = null;
        // Unlike the parent, an empty query yields null rather than an empty CursorResult; a
        // non-empty cursor is left open inside the returned result.
        if (isEmpty(cursor)) {
            closeCursor(cursor);
            result = null;
        } else {
            result = new CursorResult();
            result.cursor = cursor;
        }
        return result;
    }

    private Cursor queryCursor() {
        return query(DbGeoPoints.getAtmUri(atmId), null, null, null, null);
    }

}
