/*
 * Callbacks the geo point list presenter invokes around each load, plus the context and current
 * query it reads back from the view.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.content.Context;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.maps.ui.results.CursorResult;

public interface GeoPointListView extends LoadCallbacks, StateSavable {
    enum LoadMode{
        FIRST,
        RELOAD
    }

    void onResult(CursorResult result);

    void onLoadStart(LoadMode mode);

    void onLoadDone(LoadMode loadMode);

    Context getContext();

    GeoPointQuery getQuery();
}
