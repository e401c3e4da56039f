/*
 * Reads one office's status rows from DbGeoPoints.getOfficeUri; OfficeStatusStreamParser writes
 * those rows. The synced flag decides whether cached data is reported, because hasData returns its
 * negation.
 */
package ru.raltenor.maps.services.handlers.geopoints;

import android.database.Cursor;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.OfficeStatusResponse;
import ru.raltenor.maps.ui.results.CursorResult;

@ResponseClass(OfficeStatusResponse.class)
public class OfficeStatusCursorHandler extends OfficeStatusStreamParser {

    private Boolean synced = null;
    private final String officeId;

    public OfficeStatusCursorHandler(String officeId) {
        this.officeId = officeId;
        // The one-argument form treats the office as synced, so hasData reports false.
        synced = true;
    }

    public OfficeStatusCursorHandler(String officeId, boolean synced) {
        this.officeId = officeId;
        this.synced = synced;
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
        // An empty query closes its cursor and returns null. Otherwise the cursor stays open
        // inside the result and passes to whoever receives it.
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
        return query(DbGeoPoints.getOfficeUri(officeId), null, null, null, null);
    }
}
