/*
 * View contract for the details fragment: the parents' load callbacks and state saving, plus
 * delivery of a loaded point.
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;

public interface AtmDetailsView extends LoadCallbacks, StateSavable {

    void onGeoPointLoaded(GeoPoint geoPoint);
}
