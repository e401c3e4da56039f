package ru.raltenor.maps.services.handlers.geopoints;

import android.database.Cursor;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.handlers.GeoPointListHandler;
import ru.raltenor.maps.services.responses.geopoints.OfficeStatusResponse;
import ru.raltenor.maps.services.responses.geopoints.ServiceLinkJoinServiceItem;
import ru.raltenor.maps.ui.results.ServicesResponse;

/**
 * Reads the joined service rows for one office id from the provider; it stores nothing from
 * the network.
 */
@ResponseClass(OfficeStatusResponse.class)
public class ServiceLinkCursorHandler extends GeoPointListHandler {

    private final String officeId;

    public ServiceLinkCursorHandler(String officeId) {
        this.officeId = officeId;
    }

    @Override
    protected Object loadResponse() {
        return loadServiceLinks();
    }

    @Override
    public void setResult(Object result) {

    }

    /**
     * Always reports cached data, so results come only from the provider.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    /**
     * With no rows, services stays null in the returned response; otherwise there is one item per
     * row. The cursor is closed in every case, including when mapping throws.
     */
    protected ServicesResponse loadServiceLinks() {
        ServicesResponse response = new ServicesResponse();
        Cursor cursor = null;
        try {
            cursor = queryCursor();
            if (isEmpty(cursor)) return response;
            response.services = new ServiceLinkJoinServiceItem[cursor.getCount()];
            int index = 0;
            // The do-while reads the current row before moving, so the cursor must already be on
            // its first row here.
            do {
                TableMapper mapper = getMapper(ServiceLinkJoinServiceItem.class);
                response.services[index] = (ServiceLinkJoinServiceItem) mapper.readNew(cursor);
                ++index;
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return response;
    }

    private Cursor queryCursor() {
        return query(DbGeoPoints.getServiceOfficeUri(officeId), null, null, null, null);
    }
}
