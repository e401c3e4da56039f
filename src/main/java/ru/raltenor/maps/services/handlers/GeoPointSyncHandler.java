/*
 * Remote variant of AtmObjectsCursorHandler, always built with remote set to true, that gives no
 * cursor result when a sync brought nothing. setResult inspects the ObjectsResponse before handing
 * it to the parent, which stores it through a GeoPointSynchronizer. buildItem later reads the flag
 * that setResult left.
 */
package ru.raltenor.maps.services.handlers;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.services.handlers.geopoints.AtmObjectsCursorHandler;
import ru.raltenor.maps.services.responses.geopoints.ObjectsResponse;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ux.geopoints.list.GeoPointQuery;

@ResponseClass(ObjectsResponse.class)
public class GeoPointSyncHandler extends AtmObjectsCursorHandler {

    /**
     * Set once every list in a received response was null or empty; nothing here clears it, so it
     * lasts for the handler's lifetime.
     */
    private boolean hasNoData = false;

    public GeoPointSyncHandler(GeoPointQuery query) {
        super(true, query);
    }

    @Override
    protected Object loadResponse() {
        return buildItem();
    }

    @Override
    public void setResult(final Object result) {
        // The result must be a non-null ObjectsResponse. Example: atmList empty, offices null,
        // services empty and serviceLinks empty give hasNoData true; a single office in the
        // response leaves it false.
        if (((ObjectsResponse) result).atmList == null || ((ObjectsResponse) result).atmList.isEmpty()) {
            if (((ObjectsResponse) result).offices == null || ((ObjectsResponse) result).offices.isEmpty()) {
                if (((ObjectsResponse) result).services == null || ((ObjectsResponse) result).services.isEmpty()) {
                    if (((ObjectsResponse) result).serviceLinks == null || ((ObjectsResponse) result).serviceLinks.isEmpty()) {
                        hasNoData = true;
                    }
                }
            }
        }
        super.setResult(result);
    }

    @Override
    protected CursorResult buildItem () {
        // With hasNoData set, no provider query runs and null is returned in place of a
        // CursorResult.
        if (hasNoData) return null;
        return super.buildItem();
    }
}
