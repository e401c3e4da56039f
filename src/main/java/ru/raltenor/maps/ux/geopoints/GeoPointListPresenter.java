/*
 * Asks the interactor for office statuses by code. When a non-null result arrives while the
 * presenter is still alive, it clears the view's selected point.
 */
package ru.raltenor.maps.ux.geopoints;

import java.util.ArrayList;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.CursorResult;

public class GeoPointListPresenter extends Presenter<GeoPointListView, GeoPointListInteractor> {

    public GeoPointListPresenter(GeoPointListInteractor delegate, GeoPointListView view) {
        super(delegate, view);
    }

    public void loadPoints(ArrayList<String> codeList) {
        // The callback is bound to the view at the moment loadPoints is called. onStart does
        // nothing, and onResult casts the untyped result to CursorResult.
        this.delegate.loadPointsByCodes(new TaskCallback(GeoPointListPresenter.this.getView()) {
            @Override
            public void onResult(Object o) {
                onCursorResult((CursorResult) o);
            }

            @Override
            public void onStart() {
            }

            public void onCursorResult(CursorResult cursorResult) {
                // The destroyed check keeps a result that arrives after teardown from reaching the
                // view.
                if (!GeoPointListPresenter.this.isDestroyed() && cursorResult != null) {
                    GeoPointListPresenter.this.getView().setSelectedGeoPoint(null);
                }
            }
        }, codeList);
    }
}
