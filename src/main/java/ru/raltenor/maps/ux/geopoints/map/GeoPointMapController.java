/*
 * Presenter for the map screen. loadGeoPoints tells the view that loading has started, then passes
 * the query to delegate with a callback that ends the loading and hands the result's cursor to the
 * view.
 */
package ru.raltenor.maps.ux.geopoints.map;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ux.geopoints.list.GeoPointQuery;

public class GeoPointMapController extends Presenter<GeoPointMapView, GeoPointMapInteractor> {

    private final String TAG = GeoPointMapController.class.getSimpleName();

    public GeoPointMapController(GeoPointMapInteractor interactor, GeoPointMapView geoPointMapFragment) {
        super(interactor,geoPointMapFragment);
    }

    public void loadGeoPoints(GeoPointQuery query){
        if (isDestroyed())
            return;
        getView().onLoadStarted();
        delegate.loadPoints(new LoadCallback(),query);
    }

    private class LoadCallback extends TaskCallback<CursorResult>{

        public LoadCallback() {
            super(getView());
        }

        /**
         * Ignored once the presenter is destroyed; otherwise loading is always marked finished,
         * and a cursor is delivered only for a non-null result.
         */
        @Override
        public void onResult(CursorResult result) {
            if (isDestroyed())
                return;
            getView().onLoadFinished();
            if (result!=null)
                getView().onCursorLoaded(result.cursor);
        }
    }
}
