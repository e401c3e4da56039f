/*
 * Map screen callbacks: load progress, state saving and delivery of the loaded cursor.
 */
package ru.raltenor.maps.ux.geopoints.map;

import android.database.Cursor;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;

public interface GeoPointMapView extends LoadCallbacks, StateSavable{
    void onCursorLoaded(Cursor data);
}
