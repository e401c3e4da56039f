/*
 * Fixes TaskCallback's result type to CursorResult and passes the LoadCallbacks monitor up;
 * subclasses supply the handling.
 */
package ru.raltenor.maps.ux.geopoints.list;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.CursorResult;

/**
 * Callback that receives the CursorResult of a GeoPointInteractor load.
 */
public abstract class GeoPointLoadCallback extends TaskCallback<CursorResult> {

	public GeoPointLoadCallback(LoadCallbacks monitor) {
		super(monitor);
	}
}
