/*
 * View contract combining load callbacks and state saving, with no methods of its own.
 */
package ru.raltenor.maps.ux.geopoints;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;

public interface GeoPointView extends LoadCallbacks, StateSavable {}
