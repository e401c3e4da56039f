/*
 * Combines the inherited loading and state-saving callbacks with one method that hands a single
 * GeoPoint to the screen.
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;

/**
 * View contract for OfficeDetailsPresenter; onGeoPointReceived gets a non-empty result's first row.
 */
public interface OfficeDetailsView extends LoadCallbacks, StateSavable {

    void onGeoPointReceived(GeoPoint geoPoint);
}
