/*
 * Cached handler for the geo point object list. loadResponse answers from the provider: it queries
 * the rows that a GeoPointQuery selects, ordered by distanceFromMe. An incoming ObjectsResponse is
 * not kept here; a fresh GeoPointSynchronizer, run with this handler's context, writes it to the
 * provider.
 */
package ru.raltenor.maps.services.handlers.geopoints;

import android.database.Cursor;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.handlers.GeoPointHandler;
import ru.raltenor.maps.services.responses.geopoints.ObjectsResponse;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ux.geopoints.list.GeoPointQuery;

@ResponseClass(ObjectsResponse.class)
public class AtmObjectsCursorHandler extends GeoPointHandler {

    private boolean remote;
    private GeoPointQuery geoPointQuery;

    public AtmObjectsCursorHandler(boolean remote, GeoPointQuery query) {
        this.remote = remote;
        this.geoPointQuery = query;
    }

    @Override
    protected Object loadResponse() {
        return buildItem();
    }

    /**
     * A remote handler reports no data, and a local one reports data.
     */
    @Override
    public boolean hasData() {
        return !remote;
    }

    @Override
    public void setResult (final Object result) {
        // computeDistance true leaves distanceFromMe as the GeoPoint sets it instead of zeroing it
        // on each written row.
        GeoPointSynchronizer synchronizer = new GeoPointSynchronizer(true);
        synchronizer.setContext(getContext());
        synchronizer.setResult(result);
    }

    @Override
    protected String getAuthority() {
        return DbGeoPoints.authority;
    }

    protected CursorResult buildItem () {
        Cursor cursor = queryCursor();
        // An empty cursor is closed and dropped, so the result then holds a null cursor rather
        // than being null itself. A non-empty cursor stays open and passes to whoever takes the
        // result.
        if (isEmpty(cursor)) {
            closeCursor(cursor);
            cursor = null;
        }
        CursorResult result = new CursorResult();
        result.cursor = cursor;
        return result;
    }
    
    private Cursor queryCursor () {
        return query(geoPointQuery.getUri(),
                null, geoPointQuery.getSelection(), geoPointQuery.getSelectionArgs(),
                "distanceFromMe");
    }
}
