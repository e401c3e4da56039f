/*
 * Drives a list of geo points through three load paths, each handing its result to the view
 * through its own callback. loadFirst fetches everything, and on the first non-null result it
 * chains one reload using the view's current query. reload and refresh pass the stored update time
 * to the interactor, or null when none is stored. Reload and refresh results also clear the last
 * reorder time and restart order updates. Refresh additionally clears the ATM and office status
 * times and requests a status update. The firstLoad flag is the state these callbacks share.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.location.Location;
import android.text.TextUtils;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.GeoPointOrderUpdateService;
import ru.raltenor.maps.services.GeoPointStatusUpdateService;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.util.LocationUtils;

public class GeoPointListPresenter extends Presenter<GeoPointListView, GeoPointInteractor> {
    private final String TAG = GeoPointListPresenter.class.getSimpleName();
    /**
     * Set true by the constructor and cleared after the first non-null result handled by
     * FirstLoadCallback logic, so the chained reload is requested once per presenter.
     */
    private boolean firstLoad = false;


    public GeoPointListPresenter(GeoPointInteractor interactor, GeoPointListView view) {
        super(interactor, view);
        firstLoad = true;
    }

    /**
     * Skipped once the presenter is destroyed, while reload and refresh read the context from the
     * view without that check.
     */
    public void loadFirst(GeoPointQuery query) {
        if (!isDestroyed()) {
            delegate.loadAll(new FirstLoadCallback(), query);
        }
    }


    public void reload(GeoPointQuery query) {
        // An empty stored time becomes null, so the interactor receives either a stored timestamp
        // or no value at all.
        String updateTime = MainPrefs.getGeoPointsUpdateTime(getView().getContext());
        delegate.loadFiltered(new ReloadCallback(), TextUtils.isEmpty(updateTime) ? null : updateTime, query);
    }

    public void refresh(GeoPointQuery query) {
        String updateTime = MainPrefs.getGeoPointsUpdateTime(getView().getContext());
        delegate.loadByQuery(new RefreshCallback(), TextUtils.isEmpty(updateTime) ? null : updateTime, query);
    }

    public void requestOrderUpdate() {
        Location l = LocationUtils.getBestLastLocation(getDelegate().getContext());
        // Location accuracy is in meters. A fix of 30 m or better starts an update from that
        // location. Any other case, including no fix, enqueues one from the default location.
        if (l != null && l.getAccuracy() <= 30) {
            GeoPointOrderUpdateService.startUpdate(getDelegate().getContext(), l);
        } else {
            GeoPointOrderUpdateService.enqueueUpdate(getDelegate().getContext(), LocationUtils.getDefaultLocation(), true);
        }
    }

    /**
     * Clearing the last reorder time before starting the update from the last location; both
     * reload and refresh results call this.
     */
    private void resetOrders() {
        MainPrefs.clearLastReorderTime(getView().getContext());
        GeoPointOrderUpdateService.startUpdateFromLastLocation(getView().getContext());
    }

    private class FirstLoadCallback extends GeoPointLoadCallback {
        @Override
        public void onResult(CursorResult result) {
            handleResult(result);
        }

        public FirstLoadCallback() {
            super(getView());
        }

        @Override
        public void onStart() {
            getView().onLoadStart(GeoPointListView.LoadMode.FIRST);
        }


        /**
         * A null result still ends the loading state but leaves the list and the firstLoad flag
         * untouched, so the chained reload waits for a non-null result.
         */
        public void handleResult(CursorResult result) {
            if (!isDestroyed()) {
                getView().onLoadFinished();
                if (result != null) {
                    getView().onResult(result);
                    if (firstLoad){
                        reload(getView().getQuery());
                        firstLoad = false;
                    }
                }
            }
        }

        @Override
        public void onError(ReasonException e) {
            // Only the error path marks the FIRST mode done; a successful first load reports just
            // onLoadFinished.
            getView().onLoadDone(GeoPointListView.LoadMode.FIRST);
            getView().onLoadFinished();
        }
    }

    private class ReloadCallback extends GeoPointLoadCallback {
        @Override
        public void onResult(CursorResult result) {
            handleResult(result);
        }

        public ReloadCallback() {
            super(getView());
        }

        @Override
        public void onStart() {
            getView().onLoadStart(GeoPointListView.LoadMode.RELOAD);
        }


        public void handleResult(CursorResult result) {
            if (!isDestroyed()) {
                getView().onLoadFinished();
                // Orders are reset even when the result is null.
                resetOrders();
                if (result != null) {
                    getView().onResult(result);
                }
            }
        }

        @Override
        public void onError(ReasonException e) {
            getView().onLoadDone(GeoPointListView.LoadMode.RELOAD);
            getView().onLoadFinished();
        }
    }

    /**
     * Inherits the first-load result handling, so a refresh that delivers a non-null result before
     * any first load has also triggers the one-time chained reload.
     */
    private class RefreshCallback extends FirstLoadCallback {
        @Override
        public void onResult(CursorResult result) {
            handleResult(result);
        }

        @Override
        public void onStart() {
            getView().onLoadStart(GeoPointListView.LoadMode.RELOAD);
        }


        @Override
        public void handleResult(CursorResult result) {
            if (!isDestroyed()) {
                // All status and order side effects run before the view is told;
                // super.handleResult then calls onLoadFinished a second time and delivers a
                // non-null result.
                resetOrders();
                MainPrefs.clearAtmStatusUpdateTime(getView().getContext());
                MainPrefs.clearOfficeStatusUpdateTime(getView().getContext());
                GeoPointStatusUpdateService.requestUpdate(getView().getContext());
                getView().onLoadDone(GeoPointListView.LoadMode.RELOAD);
                getView().onLoadFinished();
                super.handleResult(result);
            }
        }

        @Override
        public void onError(ReasonException e) {
            getView().onLoadDone(GeoPointListView.LoadMode.RELOAD);
            getView().onLoadFinished();
        }
    }
}
