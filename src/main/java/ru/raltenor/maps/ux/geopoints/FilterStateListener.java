/*
 * Callback through which the filter screen hands its current settings on.
 */
package ru.raltenor.maps.ux.geopoints;

import ru.raltenor.prefs.GeoPointStore;

public interface FilterStateListener {
    void setFilterState(GeoPointStore.GeoPointSettings filterState);
}
