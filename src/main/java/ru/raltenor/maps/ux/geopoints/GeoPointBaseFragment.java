/*
 * Base fragment for geopoint screens. It reads a point, filter text and the atmIds and officeIds
 * arrays from saved state, or else from arguments built by createArguments, and writes the same
 * keys back in onSaveInstanceState. On each resume it reloads the stored filter settings and, when
 * they differ, calls the subclass's onFilterStateChanged on the UI thread. The first location fix,
 * or any fix after one is pending, sends an order update request to GeoPointOrderUpdateService.
 * Its presenter pairs a GeoPointModel that wraps this fragment with this fragment as the view.
 */
package ru.raltenor.maps.ux.geopoints;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.MapsLauncher;
import ru.raltenor.maps.fragment.LocationFragment;
import ru.raltenor.maps.services.GeoPointOrderUpdateService;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.util.MultiDexHelper;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.prefs.PrefsStore;

public abstract class GeoPointBaseFragment extends LocationFragment implements GeoPointView {
    private static final String logTag = GeoPointBaseFragment.class.getSimpleName();

    private GeoPoint geoPoint;
    private String filterText;
    private long[] atmIds;
    private long[] officeIds;
    private Location lastLocation;
    private boolean detached;
    /**
     * Latch that makes the next location fix trigger an order update; onLocationChanged sets it
     * whenever no earlier location exists.
     */
    private boolean needsLocationUpdate = false;
    /**
     * Starts as new settings with option2 taken from legalAccepted; it is passed to loadOptions in
     * onResume and compared with each loaded result.
     */
    private GeoPointStore.GeoPointSettings filterState = new GeoPointStore.GeoPointSettings();

    {
        filterState.option2 = MapsLauncher.LaunchConfig.legalAccepted;
    }

    private boolean enabled = true;

    @Override
    public Presenter createPresenter() {
        return buildPresenter();
    }

    /**
     * Only non-null values are stored, so onCreate's containsKey checks leave the matching fields
     * null when a value was not given. These keys must stay the same as in onCreate and
     * onSaveInstanceState.
     */
    protected static Bundle createArguments(String filter, GeoPoint point, long[] atmIds, long[] officeIds) {
        Bundle arguments = new Bundle();

        if (point != null) {
            arguments.putSerializable("extra_geopoint_row", point);
        }

        if (null != filter) {
            arguments.putString("extra_filter", filter);
        }

        if (null != atmIds) {
            arguments.putLongArray("extra_atm_ids", atmIds);
        }

        if (null != officeIds) {
            arguments.putLongArray("extra_office_ids", officeIds);
        }

        return arguments;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        detached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments, since onSaveInstanceState writes the same
        // keys. When there is no saved state, arguments must be set, because bundle is used
        // without a null check.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        if (bundle.containsKey("extra_geopoint_row")) {
            geoPoint = (GeoPoint) bundle.getSerializable("extra_geopoint_row");
        }

        if (bundle.containsKey("extra_filter")) {
            filterText = bundle.getString("extra_filter");
        }

        if (bundle.containsKey("extra_atm_ids")) {
            atmIds = bundle.getLongArray("extra_atm_ids");
        }

        if (bundle.containsKey("extra_office_ids")) {
            officeIds = bundle.getLongArray("extra_office_ids");
        }

        updateRefreshing(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (geoPoint != null) {
            outState.putSerializable("extra_geopoint_row", geoPoint);
        }

        if (null != filterText) {
            outState.putString("extra_filter", filterText);
        }

        if (null != atmIds) {
            outState.putLongArray("extra_atm_ids", atmIds);
        }

        if (null != officeIds) {
            outState.putLongArray("extra_office_ids", officeIds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A result that is null or not equal to the current settings replaces filterState. The
        // subclass hook is then posted to the UI thread, and isAdded is checked both before
        // posting and again when the task runs.
        GeoPointStore.loadOptions(getActivity(), new PrefsStore.Callback<GeoPointStore.GeoPointSettings>() {
            @Override
            public void accept(GeoPointStore.GeoPointSettings result) {
                if (null == result || !result.equals(filterState)) {
                    filterState = result;

                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!GeoPointBaseFragment.this.isAdded()) return;

                                onFilterStateChanged();
                            }
                        });
                    }
                }
            }
        }, filterState);

    }

    @Override
    public void onLocationChanged(Location location) {
        // Example: on the first call lastLocation is null, so the flag becomes true and an update
        // is requested with this location. On a second call lastLocation is set and the flag is
        // false, so no request is made.
        needsLocationUpdate = needsLocationUpdate || lastLocation == null;
        lastLocation = location;

        if (needsLocationUpdate) {
            needsLocationUpdate = false;
            requestOrderUpdate();
        }
    }

    /**
     * Skipped when detached, since getActivity is needed to enqueue the service work.
     */
    private void requestOrderUpdate() {
        if (!isAdded()) return;

        GeoPointOrderUpdateService.enqueueUpdate(getActivity(), lastLocation, true);
    }

    public long[] getAtmIds() {
        return atmIds;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public String getFilterText() {
        return filterText;
    }

    public long[] getOfficeIds() {
        return officeIds;
    }

    /**
     * The model receives this fragment as its ViewHost, and the presenter receives it as its
     * GeoPointView.
     */
    public GeoPointPresenter buildPresenter() {
        return new GeoPointPresenter(new GeoPointModel(this), this);
    }

    /**
     * The map needs the fine location permission.
     */
    public static boolean isLocationAvailable(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when MultiDexHelper reports a GL ES version of 2 or higher; the sheet fragment uses
     * this to decide whether a map exists at all.
     */
    public static boolean supportsGlEs2(Context context) {
        return 2 <= MultiDexHelper.getGlEsVersion(context);
    }

    /**
     * Called on the UI thread, while added, after onResume loads settings that differ from the
     * previous ones.
     */
    protected abstract void onFilterStateChanged();

}
