/*
 * Presenter that asks the GeoPointListInteractor to load points by document ids and reports back
 * to the list view.
 */
package ru.raltenor.maps.ux.geopoints;

import java.util.ArrayList;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.CursorResult;

public class GeoPointsPresenter extends Presenter<GeoPointListView, GeoPointListInteractor> {

    public GeoPointsPresenter(GeoPointListInteractor delegate, GeoPointListView host) {
        super(delegate, host);
    }

    public void loadGeoPoints(ArrayList<String> docIdsToLoad) {
        // Once the presenter is destroyed, nothing is requested.
        if (isDestroyed()) return;

        delegate.loadPointsByIds(new TaskCallback(getView()) {

            @Override
            public void onResult(Object result) {
                onGeoPointResult((CursorResult) result);
            }

            @Override
            public void onStart() {
            }

            public void onGeoPointResult(CursorResult result) {
                // Checked again because the result arrives later, possibly after the presenter is
                // destroyed.
                if (GeoPointsPresenter.this.isDestroyed()) return;
                if (null == result) return;

                // A non-null cursor leads to showGeoPoint being called with null; the cursor
                // content is not read here.
                GeoPointsPresenter.this.getView().showGeoPoint(null);
            }
        }, docIdsToLoad);

    }

}
