/*
 * Drives the ATM details view: openPoint and reloadPoint both mark the view as loading and request
 * the point through the interactor. The callback ends the loading state. For a non-empty result it
 * maps the first row to a GeoPoint, hands it to the view and then closes the cursor.
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.providers.adapters.EntityAdapter;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.CursorResult;

public class GeoPointPresenter extends Presenter<AtmDetailsView, GeoPointInteractor> {

    public GeoPointPresenter(GeoPointInteractor delegate, AtmDetailsView view) {
        super(delegate, view);
    }

    private class PointLoadCallback extends TaskCallback {

        public PointLoadCallback() {
            // Each request creates a new callback, which is bound to the view current at that
            // time.
            super(GeoPointPresenter.this.getView());
        }

        @Override
        public void onResult(Object o) {
            onPointLoaded((CursorResult) o);
        }

        @Override
        public void onStart() {
        }

        public void onPointLoaded(CursorResult cursorResult) {
            // onLoadFinished runs for every result, including null or empty ones, so the loading
            // state ends even when no point is shown.
            GeoPointPresenter.this.getView().onLoadFinished();
            if (cursorResult != null && !cursorResult.isEmpty()) {
                GeoPointPresenter.this.getView().onGeoPointLoaded(GeoPointPresenter.this.readPoint(cursorResult));
                // The cursor is closed only after readPoint has copied the row into a new
                // GeoPoint.
                cursorResult.close();
            }
        }
    }

    private GeoPoint readPoint(CursorResult cursorResult) {
        TableMapper mapper = new EntityAdapter(GeoPoint.class);
        // Moves to the first row before mapping, so only that row is read even if the cursor holds
        // more.
        cursorResult.cursor.moveToFirst();
        return (GeoPoint) mapper.readNew(cursorResult.cursor);
    }

    public void openPoint(Long pointId) {
        GeoPointPresenter.this.getView().onLoadStarted();
        delegate.loadPoint(new PointLoadCallback(), pointId);
    }

    public void reloadPoint(Long pointId) {
        GeoPointPresenter.this.getView().onLoadStarted();
        delegate.loadPoint(new PointLoadCallback(), pointId);
    }
}
