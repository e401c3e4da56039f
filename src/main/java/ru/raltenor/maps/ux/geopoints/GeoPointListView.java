/*
 * List view contract: show a point, mark a point selected, plus load callbacks and state saving.
 */
package ru.raltenor.maps.ux.geopoints;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;

public interface GeoPointListView extends LoadCallbacks, StateSavable {

    void showGeoPoint(GeoPoint geoPoint);

    void setSelectedGeoPoint(GeoPoint geoPoint);
}
