/*
 * Shows ATM and office points as clustered markers on a Google map inside a fragment, with custom
 * balloons for single markers and for clusters. Arguments or saved state (filter text, selected
 * point, id lists, camera) and the stored filter settings are combined into a GeoPointQuery by
 * reloadGeoPoints. refreshMap then passes that query to the GeoPointMapController, but only once
 * the map is ready and no load is running. onCursorLoaded clears the map, queues one marker-add
 * task per row on a TaskExecutor that runs between onStart and onStop, and then queues a camera
 * step that frames the result and reports through BalloonCallbacks. Broadcasts, settings changes,
 * status freshness and selection changes all end in the same reload-then-refresh pair.
 */
package ru.raltenor.maps.ux.geopoints.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.receiver.LocalReceiver;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.task.TaskExecutor;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.MapsLauncher;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.providers.adapters.EntityAdapter;
import ru.raltenor.maps.services.GeoPointOrderUpdateService;
import ru.raltenor.maps.services.GeoPointStatusUpdateService;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.dialog.MessageDialogs;
import ru.raltenor.maps.ux.geopoints.FilterStateListener;
import ru.raltenor.maps.ux.geopoints.list.GeoPointQuery;
import ru.raltenor.util.LocationUtils;
import ru.raltenor.format.DateFormats;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.prefs.PrefsStore;

/**
 * Acts as the view for GeoPointMapController and as the map-ready callback; it also receives
 * filter settings through FilterStateListener.
 */
public class GeoPointsMapFragment extends MapHostFragment implements OnMapReadyCallback, GeoPointMapView, FilterStateListener {

    /**
     * When set, reloadGeoPoints builds queries through this factory instead of
     * GeoPointQuery.create.
     */
    private GeoPointQuery.GeoPointQueryFactory queryFactory;

    @Override
    public Presenter createPresenter() {
        return buildPresenter();
    }

    /**
     * Default listener that ignores every event, so balloonCallbacks is never null: the
     * constructor installs it, and setBalloonCallbacks falls back to it on null.
     */
    public static class NoOpCallbacks implements BalloonCallbacks {
        @Override
        public void onPointSelected(Context context, Long atmId, Long officeId) {

        }

        @Override
        public void onClusterSelected(Context context, List<Long> atmIds, List<Long> officeIds) {

        }

        @Override
        public void onMapRefreshed(Activity activity) {

        }

        @Override
        public void onLoadFinished(Activity activity) {

        }

        public void showList() {

        }
    }

    private InfoWindowTouchLayout infoLayout;

    /**
     * Events raised toward the hosting screen by map refreshes, balloon taps and finished loads.
     */
    public interface BalloonCallbacks {

        /**
         * Raised by refreshMap just before each load request is handed to the presenter.
         */
        void onMapRefreshed(Activity activity);

        /**
         * Each marker built here carries only one id, so for a single point one of the two
         * arguments is null.
         */
        void onPointSelected(Context context, Long atmId, Long officeId);

        /**
         * Receives the ids of every leaf under the tapped cluster, with nested clusters flattened
         * and duplicates removed by collectPointIds.
         */
        void onClusterSelected(Context context, List<Long> atmIds, List<Long> officeIds);

        /**
         * Raised at the end of the camera step queued by onCursorLoaded, after any framing and
         * refocusing, and only while the fragment is added.
         */
        void onLoadFinished(Activity activity);
    }

    private static final String TAG = GeoPointsMapFragment.class.getSimpleName();

    /**
     * Bundle keys are prefixed with the class's simple name, and both buildArguments and
     * onSaveInstanceState use them, so onCreate can read either bundle the same way.
     */
    private static final String extraGeoPointRow = TAG + "::extra_geo_point_row";

    private static final String extraFilter = TAG + "::extra_filter";

    private static final String extraAtmIds = TAG + "::extra_atm_ids";

    private static final String extraOfficeIds = TAG + "::extra_office_ids";

    private static final String extraGeoPointOptions = TAG + "::extra_geo_point_options";

    private static final String extraCameraPosition = TAG + "::extra_camera_position";

    /**
     * Marks a map that opens without listening for filter broadcasts: onResume and onPause skip
     * the receiver, and the settings callback skips reloading.
     */
    private static final String extraEmptyMapLoad = TAG + "::extra_empty_map_load";

    /**
     * Background color applied to a pressed balloon item, "show all" button or zoom button.
     */
    private static final int highlightColor = MapResources.color.orange;

    private String filter;

    private long[] atmIds;

    private long[] officeIds;

    private GeoPoint selectedGeoPoint;

    /**
     * Set by focusOnPoint once its camera animation finishes; after that, every later load
     * refocuses the same point.
     */
    private Long selectedAtmId;

    private Long selectedOfficeId;

    /**
     * Lazily computed pixel value of 20dp, cached by getBalloonOffset.
     */
    private Integer balloonOffset = null;

    /**
     * Zero means not yet measured; getMarkerHeight replaces it with the pin bitmap's height on
     * first use.
     */
    private int markerHeight = 0;

    /**
     * Set only in onMapReady; until then refreshMap does nothing and the queued camera step skips
     * its work.
     */
    private boolean mapReady = false;

    /**
     * Volatile because the settings callback in onResume may assign it off the UI thread; onStop
     * sets it to null, and reloadGeoPoints then passes null settings.
     */
    private volatile GeoPointStore.GeoPointSettings filterState;

    private BalloonCallbacks balloonCallbacks;


    /**
     * Record which status icons the current markers and query were built for; updateStatusFlags
     * compares them with the freshness checks to decide whether a rebuild is needed.
     */
    private volatile boolean atmStatusShown = false;

    private volatile boolean officeStatusShown = false;

    /**
     * Mirrors onStart/onStop, so a queue created lazily by getMainQueue is started only while the
     * fragment is started.
     */
    private boolean started = false;

    /**
     * Latest query built by reloadGeoPoints and sent by refreshMap; it is replaced, never changed
     * in place.
     */
    private GeoPointQuery query;

    /**
     * Camera kept across pause or saved state. onMapReady moves to it, and the first camera step
     * after a load applies it again and clears it.
     */
    private CameraPosition cameraPosition;

    /**
     * Posted with a 700 ms delay by the filter receiver, which removes any pending copy first, so
     * a burst of broadcasts leads to one refresh. For example, three broadcasts 200 ms apart
     * refresh once, 700 ms after the last. It does nothing unless the fragment is visible.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isVisible())
                refreshMap();
        }
    };

    /**
     * Controls how many items a cluster balloon lists before showing the "show all" and zoom
     * buttons.
     */
    private ClusterSettings clusterSettings = new ClusterSettings();

    /**
     * Writes the same keys buildArguments uses. Because onCreate prefers saved state over
     * arguments, everything needed to rebuild the query must be saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filter != null)
            outState.putString(extraFilter, filter);

        if (selectedGeoPoint != null) {
            outState.putSerializable(extraGeoPointRow, selectedGeoPoint);
        }

        if (atmIds != null)
            outState.putLongArray(extraAtmIds, atmIds);

        if (officeIds != null)
            outState.putLongArray(extraOfficeIds, officeIds);

        if (filterState != null) {
        }

        // Stored only when true; a missing key leaves the field at its default of false when
        // restored.
        if (emptyMapLoad)
            outState.putBoolean(extraEmptyMapLoad, emptyMapLoad);

        // The live camera is saved so the restored map reopens at the same place instead of the
        // default view.
        GoogleMap map = getExtendedMap();
        if (map != null)
            outState.putParcelable(extraCameraPosition, map.getCameraPosition());
    }

    /**
     * Defaults: balloons list up to three items, then show both the "show all" and zoom buttons.
     */
    public static class ClusterSettings {
        public boolean showZoomButton = true;
        public boolean showMoreButton = true;
        public int maxVisible = 3;
    }

    /**
     * Wires an interactor and a controller around this fragment; createPresenter delegates here.
     */
    public GeoPointMapController buildPresenter() {
        return new GeoPointMapController(new GeoPointMapInteractor(this), this);
    }

    @Override
    public void saveState(Bundle state) {
    }

    @Override
    public void restoreState(Bundle state) {
    }

    /**
     * Creates a map with no filter, selection or ids; with true, it also skips filter broadcasts
     * and settings-driven reloads.
     */
    public static GeoPointsMapFragment newEmptyLoadInstance(boolean emptyMapLoad) {
        return newConfiguredInstance(null, null, null, null, emptyMapLoad);
    }

    public static GeoPointsMapFragment newInstance(GeoPoint geoPointRow) {
        return newConfiguredInstance(null, geoPointRow, null, null, false);
    }

    public static GeoPointsMapFragment newInstance(String filter) {
        return newConfiguredInstance(filter, null, null, null, false);
    }

    public static GeoPointsMapFragment newFilteredInstance(String filter, GeoPoint geoPointRow, long[] atmIds, long[] officeIds) {
        return newConfiguredInstance(filter, geoPointRow, atmIds, officeIds, false);
    }

    /**
     * Single path used by all the factory methods, so each instance gets its state only through
     * arguments.
     */
    public static GeoPointsMapFragment newConfiguredInstance(String filter, GeoPoint geoPointRow, long[] atmIds, long[] officeIds, boolean emptyMapLoad) {
        GeoPointsMapFragment fragment = new GeoPointsMapFragment();

        Bundle args = buildArguments(filter, geoPointRow, atmIds, officeIds, emptyMapLoad);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Null ids, filter or point and a false flag are simply left out, and onCreate checks
     * containsKey before reading. For example, newInstance("abc") yields a bundle holding only the
     * filter key.
     */
    protected static Bundle buildArguments(String filter, GeoPoint geoPointRow, long[] atmIds, long[] officeIds, boolean emptyMapLoad) {
        Bundle args = new Bundle();
        if (geoPointRow != null) {
            args.putSerializable(extraGeoPointRow, geoPointRow);
        }
        if (filter != null) {
            args.putString(extraFilter, filter);
        }
        if (atmIds != null) {
            args.putLongArray(extraAtmIds, atmIds);
        }
        if (officeIds != null) {
            args.putLongArray(extraOfficeIds, officeIds);
        }
        if (emptyMapLoad) {
            args.putBoolean(extraEmptyMapLoad, emptyMapLoad);
        }
        return args;
    }

    /**
     * Starts with default filter settings, whose option2 comes from the launch configuration,
     * until onResume loads the stored settings.
     */
    public GeoPointsMapFragment() {
        filterState = new GeoPointStore.GeoPointSettings();
        filterState.option2 = MapsLauncher.LaunchConfig.legalAccepted;
        balloonCallbacks = new NoOpCallbacks();
    }

    /**
     * Read in onCreate; it also decides whether onResume and onPause touch the receiver and status
     * watch.
     */
    private boolean emptyMapLoad;

    /**
     * Reads saved state when present, otherwise the arguments, and then builds the first query so
     * refreshMap has one when the map becomes ready.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getActivity().setTitle(MapResources.string.ofisy_i_bankomaty);

        // A non-null saved state fully replaces the arguments, so any key missing from it keeps
        // its field default.
        Bundle args = savedState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            if (args.containsKey(extraFilter)) {
                filter = args.getString(extraFilter);
            }

            if (args.containsKey(extraGeoPointRow)) {
                selectedGeoPoint = (GeoPoint) args.getSerializable(extraGeoPointRow);
            }

            if (args.containsKey(extraAtmIds)) {
                atmIds = args.getLongArray(extraAtmIds);
            }

            if (args.containsKey(extraOfficeIds)) {
                officeIds = args.getLongArray(extraOfficeIds);
            }

            if (args.containsKey(extraGeoPointOptions)) {
            }

            if (args.containsKey(extraCameraPosition)) {
                cameraPosition = args.getParcelable(extraCameraPosition);
            }

            if (args.containsKey(extraEmptyMapLoad)) {
                emptyMapLoad = args.getBoolean(extraEmptyMapLoad);
            }
        }

        // Builds the query now, so refreshMap has it once the map is ready.
        reloadGeoPoints();
    }

    /**
     * Called after each cursor load; it rebuilds only when the freshness of ATM or office status
     * has changed.
     */
    private void refreshStatusFlags() {
        updateStatusFlags(false);
    }

    /**
     * Compares the current freshness with what the markers were built for. On a change, or when
     * forced, it stores the new flags and rebuilds the query and map on the UI thread.
     */
    private void updateStatusFlags(boolean force) {
        boolean atmStatusAllowed = isAtmStatusAllowed();
        boolean officeStatusAllowed = isOfficeStatusAllowed();

        // Example: ATM status was shown, but the last ATM update is no longer recent, so
        // atmStatusAllowed is false, differs from true, and a refresh follows.
        boolean needRefresh = force || atmStatusAllowed != atmStatusShown || officeStatusAllowed != officeStatusShown;

        // The flags are stored before the rebuild is posted, so the next call sees no change and
        // does not post it again.
        if (needRefresh && isAdded()) {
            atmStatusShown = atmStatusAllowed;
            officeStatusShown = officeStatusAllowed;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadGeoPoints();
                    refreshMap();
                }
            });
        }
    }

    /**
     * ATM status icons and the related filter option are used only while the last ATM status
     * update time counts as recent.
     */
    private boolean isAtmStatusAllowed() {
        return DateFormats.isRecent(MainPrefs.getAtmStatusUpdateTime(getActivity()));
    }

    private boolean isOfficeStatusAllowed() {
        return DateFormats.isRecent(MainPrefs.getOfficeStatusUpdateTime(getActivity()));
    }

    /**
     * Skipped until the map is ready and while a load is running, between onLoadStarted and onLoadFinished.
     * A skipped refresh is not retried here.
     */
    private void refreshMap() {
        if (!isDetached() && getActivity() != null && mapReady && !isLoading()) {
            // The host is notified before the presenter gets the query; the cast relies on
            // createPresenter building a GeoPointMapController.
            balloonCallbacks.onMapRefreshed(getActivity());
            ((GeoPointMapController) getPresenter()).loadGeoPoints(query);
        }
    }

    /**
     * Saves the camera so onCursorLoaded or onMapReady can restore it, and turns off the
     * my-location layer while paused.
     */
    @Override
    public void onPause() {
        if (getExtendedMap() != null) {
            cameraPosition = getExtendedMap().getCameraPosition();
            setMyLocationEnabled(false);
        }

        // Mirrors onResume: a map loaded empty never registered the receiver or the status watch.
        if (!emptyMapLoad)
            unregisterFilterReceiver();

        super.onPause();
    }

    /**
     * Removes all markers and their lookup tables and pauses the marker queue; queued tasks stay
     * pending until onStart or onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        clearMarkers();
        // With filterState null, the settings callback in onResume replaces it whatever it loads,
        // and the receiver skips its delayed refresh until then.
        filterState = null;

        started = false;

        if (mainQueue != null) {
            mainQueue.stop();
        }

    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Restarts the marker queue if one exists; a queue created later is started by getMainQueue.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;

        if (mainQueue != null) {
            mainQueue.start();
        }
    }

    /**
     * Requests the map asynchronously with this fragment as the callback, so setup continues in
     * onMapReady.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        getExtendedMapAsync(this);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Wraps the map view in an InfoWindowTouchLayout so touches pass through it first;
     * focusOnPoint sends its synthetic taps to this wrapper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = super.onCreateView(inflater, container, inState);
        infoLayout = new InfoWindowTouchLayout(getActivity());
        infoLayout.addView(view);

        return infoLayout;
    }


    /**
     * Clusters (isCluster()) are skipped, because the balloon adapter treats them as groups. Only
     * single markers with a MarkerInfo are reported.
     */
    private void onMarkerSelected(Marker marker) {
        if (marker != null && !marker.isCluster()) {
            MarkerInfo markerInfo = getMarkerInfo(marker);
            if (markerInfo != null)
                balloonCallbacks.onPointSelected(getActivity(), markerInfo.atmId, markerInfo.officeId);
        }
    }

    /**
     * Turns the my-location layer back on, starts listening for filter and status broadcasts, and
     * loads the stored filter settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getExtendedMap() != null) {
            setMyLocationEnabled(true);
        }

        if (!emptyMapLoad)
            registerFilterReceiver();

        // The current filterState is passed in with the load request. The callback keeps the
        // loaded settings when they differ, when nothing was held, or when the activity is gone.
        GeoPointStore.loadOptions(getActivity(), new PrefsStore.Callback<GeoPointStore.GeoPointSettings>() {
            @Override
            public void accept(final GeoPointStore.GeoPointSettings settings) {
                final Activity activity = getActivity();
                if (activity == null || filterState == null || !settings.equals(filterState)) {
                    filterState = settings;
                }

                // The query is rebuilt and refreshed on the UI thread, and only while the fragment
                // is still added, because the callback may arrive after it has left.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && !emptyMapLoad) {
                            reloadGeoPoints();
                            refreshMap();
                        }
                    }
                });
            }
        }, filterState);

    }

    /**
     * Opens the balloon of the marker for the given ids, zooms to it, and then taps it through the
     * touch wrapper. If the marker has not been added to the map yet, nothing happens.
     */
    public void focusOnPoint(Long atmId, Long officeId) {
        final Marker marker = findMarker(atmId, officeId);

        if (marker != null) {
            marker.showInfoWindow();
            final LatLng latlng = marker.getPosition();
            if (latlng != null && getExtendedMap() != null) {
                final Long finalAtm = atmId;
                final Long finalOffice = officeId;
                // Zoom 17 brings the single point close; the tap is sent only after the animation,
                // when the marker's screen position is final.
                getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17.0f), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // The marker position is projected to screen pixels, so the synthetic
                        // down/up pair lands on the marker as a real tap would.
                        Point screenPos = getExtendedMap().getProjection().toScreenLocation(marker.getPosition());

                        long now = System.currentTimeMillis();

                        // simulate a tap on the marker so that its balloon opens
                        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenPos.x, screenPos.y, 0);
                        infoLayout.dispatchTouchEvent(down);
                        down.recycle();

                        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, screenPos.x, screenPos.y, 0);
                        infoLayout.dispatchTouchEvent(up);
                        up.recycle();

                        // Stored only after a finished animation, so a cancelled animation leaves
                        // the previous selection.
                        selectedAtmId = finalAtm;
                        selectedOfficeId = finalOffice;
                    }

                    @Override
                    public void onCancel() {

                    }

                });
            }
        }
    }

    /**
     * Drops any marker or camera tasks still queued, so none run against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (mainQueue != null) {
            mainQueue.cancelAll();
        }
        super.onDestroy();
    }

    ///////////////// MAP INTEGRATION //////////////////////

    static class MarkerInfo {
        /**
         * Layout inflated for this marker's balloon; buildMarkerBalloon returns null when it is
         * missing.
         */
        public Integer balloonLayoutRes;
        public Long atmId;
        public Long officeId;
        public String address;
        /**
         * Set only while the matching status flag was on when the marker was built; otherwise the
         * balloon hides its status image.
         */
        public Integer statusImageRes;
        public boolean cashin = false;
    }

    /**
     * Per-marker data used by balloons, cluster icons and selection; filled by MarkerAddTask and
     * emptied by clearMarkers.
     */
    private HashMap<Marker, MarkerInfo> markerInfos = new HashMap<Marker, MarkerInfo>();

    private MarkerInfo getMarkerInfo(Marker marker) {
        return markerInfos.get(marker);
    }

    /**
     * Reverse lookup from (atmId, officeId) to the marker, used by focusOnPoint. A later marker
     * with the same ids replaces the earlier entry.
     */
    private HashMap<MarkerKey, Marker> markersByKey = new HashMap<MarkerKey, Marker>();

    /**
     * Runs from the main queue. If getExtendedMap() returns null at run time, the marker is
     * dropped and not retried.
     */
    private class MarkerAddTask implements Runnable {
        private final MarkerOptions markerOptions;
        private final MarkerInfo markerInfo;

        public MarkerAddTask(MarkerOptions markerOptions, MarkerInfo markerInfo) {
            this.markerOptions = markerOptions;
            this.markerInfo = markerInfo;
        }

        /**
         * Registers the new marker in both tables as soon as it is added, so the balloon adapter
         * and findMarker can resolve it.
         */
        @Override
        public void run() {
            if (getExtendedMap() != null) {
                Marker marker = getExtendedMap().addMarker(markerOptions);
                markerInfos.put(marker, markerInfo);
                markersByKey.put(new MarkerKey(markerInfo.atmId, markerInfo.officeId), marker);
            }
        }
    }

    /**
     * Builds an office marker: only officeId is set, and the title is the row's label.
     */
    private void addOfficeMarker(GeoPoint row) {
        MarkerInfo mi = new MarkerInfo();
        mi.officeId = row.office_id;
        // Status icons are fixed when the marker is built, so a change in freshness needs a
        // rebuild, which updateStatusFlags triggers.
        if (officeStatusShown) mi.statusImageRes = row.getStatusImageId();
        mi.balloonLayoutRes = MapResources.layout.raltenor_maps_custom_baloon_office;
        mi.address = row.getAddress();

        MarkerOptions options = new MarkerOptions();
        // The pin's anchor sits 30% across its bottom edge and the balloon opens near its top;
        // ClusterIconProvider uses the same anchors, so clusters and single pins line up.
        options.anchor(0.3f, 1.0f);
        options.position(row.createLatLng());
        options.title(row.label);
        options.icon(iconFactory.getOfficeIcon());
        options.infoWindowAnchor(0.3f, 0.05f);

        MarkerAddTask task = new MarkerAddTask(options, mi);
        getMainQueue().enqueue(task);
    }

    /**
     * Supplies the pin icons for single markers and for clusters.
     */
    private MarkerIcons iconFactory = new MarkerIcons();

    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Map work from the presenter side goes into the same queue as marker additions, so it waits
     * for onStart as they do.
     */
    @Override
    public void post(Runnable mapTask) {
        getMainQueue().enqueue(mapTask);
    }

    /**
     * Builds an ATM marker: only atmId is set, and the title is the row's company name.
     */
    private void addAtmMarker(GeoPoint row) {
        MarkerInfo mi = new MarkerInfo();
        mi.atmId = row.atm_id;
        if (atmStatusShown) mi.statusImageRes = row.getStatusImageId();
        mi.address = row.getAddress();
        mi.cashin = row.isCashin();

        MarkerOptions options = new MarkerOptions();
        options.anchor(0.3f, 1.0f);
        options.position(row.createLatLng());
        options.title(row.companyName);
        options.infoWindowAnchor(0.3f, 0.05f);

        // Cash-in ATMs get their own balloon layout and icon; ClusterIconProvider also reads the
        // cashin flag to choose cluster icons.
        if (row.isCashin()) {
            mi.balloonLayoutRes = MapResources.layout.raltenor_maps_custom_baloon_atm_cashin;
            options.icon(iconFactory.getMoneyIcon());
        } else {
            mi.balloonLayoutRes = MapResources.layout.raltenor_maps_custom_baloon_atm;
            options.icon(iconFactory.getAtmIcon());
        }

        MarkerAddTask task = new MarkerAddTask(options, mi);
        getMainQueue().enqueue(task);
    }

    /**
     * zoomToLocation is read by the next camera step, which then also frames the device location.
     */
    public void showGeoPoint(GeoPoint geoPointRow, boolean zoomToLocation) {
        this.zoomToLocation = zoomToLocation;
        setSelectedGeoPoint(geoPointRow);
    }

    /**
     * Set between onLoadStarted and onLoadFinished; refreshMap skips while it is true.
     */
    private boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Any selection change, including null, rebuilds the query and reloads, posted to the UI
     * thread so callers on other threads can use it.
     */
    public void setSelectedGeoPoint(GeoPoint geoPointRow) {
        selectedGeoPoint = geoPointRow;
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadGeoPoints();
                    refreshMap();
                }
            });
        }
    }

    /**
     * When true, the camera step after a load adds the last known device location to the framed
     * bounds.
     */
    private boolean zoomToLocation = false;

    /**
     * Walks a cluster recursively and gathers leaf ids into the given lists, skipping ids already
     * present. For example, a cluster of ATMs 4 and 7 plus a nested cluster holding ATM 7 and
     * office 2 gives atmIds [4, 7] and officeIds [2].
     */
    private void collectPointIds(Marker marker, List<Long> atmIds, List<Long> officeIds) {
        List<Marker> markers = marker.getMarkers();
        for (int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            if (m.isCluster()) {
                collectPointIds(m, atmIds, officeIds);
            } else {
                MarkerInfo info = getMarkerInfo(m);
                if (info.atmId != null && !atmIds.contains(info.atmId)) {
                    atmIds.add(info.atmId);
                }

                if (info.officeId != null && !officeIds.contains(info.officeId)) {
                    officeIds.add(info.officeId);
                }
            }
        }
    }

    /**
     * Created lazily by getMainQueue; started and stopped with the fragment and cancelled in
     * onDestroy.
     */
    private TaskExecutor mainQueue;

    /**
     * A queue created while the fragment is started is started at once; otherwise it waits for
     * onStart.
     */
    private TaskExecutor getMainQueue() {
        if (mainQueue == null) {
            mainQueue = new TaskExecutor();
            if (started) {
                mainQueue.start();
            }
        }
        return mainQueue;
    }

    /**
     * Called by the presenter side around a load so that refreshMap does not start a second one.
     */
    @Override
    public void onLoadStarted() {
        loading = true;
    }

    @Override
    public void onLoadFinished() {
        loading = false;
    }

    /**
     * Shows the error's reason text in a message dialog.
     */
    @Override
    public void onError(ReasonException error) {
        MessageDialogs.showMessage(getActivity(), error.getReasonText(getActivity()));
    }

    /**
     * Replaces all markers with the cursor's rows, then queues a camera step behind the marker
     * tasks. Rows are read only while the fragment is added.
     */
    @Override
    public void onCursorLoaded(Cursor cursor) {
        if (isAdded()) {

            // Old markers and both lookup tables are cleared first, so results from earlier
            // queries never mix with this one.
            clearMarkers();

            // An empty or null cursor adds nothing, but the status check and camera step below
            // still run.
            if (cursor != null && cursor.moveToFirst()) {
                TableMapper entityAdapter = new EntityAdapter(GeoPoint.class);
                do {
                    GeoPoint row = (GeoPoint) entityAdapter.readNew(cursor);
                    // reading stops at the first row that cannot be mapped
                    if (row == null) {
                        break;
                    }

                    // Rows that are neither ATM nor office are skipped.
                    if (row.isAtm()) {
                        addAtmMarker(row);
                    } else if (row.isOffice()) {
                        addOfficeMarker(row);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }

            // A change in status freshness found here leads to another reload, so the markers
            // match the status shown.
            refreshStatusFlags();

            // Queued after this load's marker tasks, and checked again when it runs, because the
            // fragment or map may be gone by then.
            getMainQueue().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getExtendedMap() != null && mapReady) {
                        // A saved camera wins once and is then cleared, so later loads frame
                        // results instead.
                        if (cameraPosition != null) {
                            getExtendedMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            cameraPosition = null;
                        }

                        // Framing happens only for narrowed views (non-empty filter, a selected
                        // point or id lists); an unfiltered map keeps its camera.
                        if (!TextUtils.isEmpty(filter) || selectedGeoPoint != null || atmIds != null || officeIds != null) {
                            List<Marker> markers = getExtendedMap().getMarkers();

                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                            // With more than 20 markers, they are sorted nearest first so the
                            // bounds below cover the nearest 20. For example, from 35 results only
                            // the 20 closest are framed.
                            if (markers != null && markers.size() > 20) {
                                Collections.sort(markers, new Comparator<Marker>() {
                                    // The last location is fetched once per sort. When it is null,
                                    // every comparison returns 0, and because Collections.sort is
                                    // stable, the original order is kept.
                                    private Location location = LocationUtils.getBestLastLocation(getActivity());
                                    private float[] distances = new float[1];

                                    @Override
                                    public int compare(Marker markerA, Marker markerB) {
                                        return compareByDistance(markerA, markerB);
                                    }

                                    public int compareByDistance(Marker markerA, Marker markerB) {
                                        int distance = 0;

                                        if (location != null) {
                                            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                                    markerA.getPosition().latitude, markerA.getPosition().longitude, distances);
                                            float distanceA = distances[0];

                                            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                                    markerB.getPosition().latitude, markerB.getPosition().longitude, distances);

                                            // The difference in meters is truncated to an int. For
                                            // example, 1500.7 m against 1200.2 m gives 300, so the
                                            // first marker sorts after the second.
                                            distance = (int) (distanceA - distances[0]);

                                        }

                                        return distance;
                                    }
                                });
                            }

                            if (markers != null && markers.size() > 0) {
                                // Example: 8 markers include all 8; 35 markers include the first
                                // 20 after sorting.
                                int distancedPoints = Math.min(markers.size(), 20);
                                for (int i = 0; i < distancedPoints; i++) {
                                    boundsBuilder.include(markers.get(i).getPosition());
                                }

                                // The device location, when known, joins the bounds so both the
                                // user and the points fit; padding is twice the pin height on each
                                // side.
                                if (zoomToLocation) {
                                    Location bestLocation = LocationUtils.getBestLastLocation(getActivity());
                                    if (bestLocation != null) {
                                        boundsBuilder.include(new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude()));
                                    }

                                    LatLngBounds bounds = boundsBuilder.build();
                                    getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getMarkerHeight() * 2));
                                } else {
                                    // A single result gets a fixed zoom of 17 rather than a bounds
                                    // fit on one point.
                                    if (markers.size() == 1) {
                                        getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 17.0f));
                                    } else {
                                        LatLngBounds bounds = boundsBuilder.build();
                                        getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getMarkerHeight() * 2));
                                    }
                                }
                            } else {
                                // No markers: the camera centers on the last known location at
                                // zoom 13, or stays put if none is known.
                                Location bestLocation = LocationUtils.getBestLastLocation(getActivity());
                                if (bestLocation != null) {
                                    getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                            new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude()),
                                            13.0f));
                                }
                            }
                        }

                        // Refocuses the point chosen earlier by focusOnPoint, now that the new
                        // markers are on the map.
                        if (selectedAtmId != null || selectedOfficeId != null) {
                            focusOnPoint(selectedAtmId, selectedOfficeId);
                        }

                        if (isAdded()) {
                            balloonCallbacks.onLoadFinished(getActivity());
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears both lookup tables and, when the map exists, every marker on it.
     */
    private void clearMarkers() {
        markerInfos.clear();
        markersByKey.clear();

        if (getExtendedMap() != null) {
            getExtendedMap().clear();
        }
    }

    /**
     * Attached to a cluster balloon's container; it consumes touches that fall within the
     * container or up to 10dp beyond any edge.
     */
    private class TouchSlopListener implements View.OnTouchListener {
        private float slop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Example at density 2: slop is 20px, so on a 200px wide view any x from -20 to 220
            // counts.
            return -slop <= x && x <= view.getWidth() + slop && -slop <= y && y <= view.getHeight() + slop;
        }
    }

    /**
     * Shared press tracking for touchable balloon parts; subclasses decide what down, up and move
     * do.
     */
    private abstract class TouchListenerBase implements View.OnTouchListener {
        Marker marker;

        /**
         * True between down and up; during moves it follows whether the finger is still inside the
         * view.
         */
        private boolean pressed = false;

        TouchListenerBase(Marker marker) {
            this.marker = marker;
        }

        /**
         * Every event is consumed when the view is shown. Otherwise actions are split into down,
         * up and everything else, and pressed is updated after each handler.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consume = true;

            if (view.isShown()) {
                // events on a shown view are consumed without handling
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        consume = onTouchDown(view, event);
                        pressed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        consume = onTouchUp(view, event);
                        pressed = false;
                        break;

                    default:
                        consume = onTouchMove(view, event);
                        pressed = isInside(view, event);
                        break;
                }
            }

            return consume;
        }

        /**
         * Google Maps draws balloon contents as a static image, so showInfoWindow is called again
         * to redraw the balloon with the new background.
         */
        void setHighlight(View view, int color) {
            try {
                view.setBackgroundColor(color);
                marker.showInfoWindow();
            } catch (Exception e) {
                // highlighting is best effort
            }
        }

        boolean isPressed() {
            return pressed;
        }

        /**
         * Strict bounds without slop, used to decide whether a release counts as a tap.
         */
        boolean isInside(View view, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            return 0 <= x && x <= view.getWidth() && 0 <= y && y <= view.getHeight();
        }

        abstract boolean onTouchDown(View view, MotionEvent event);

        abstract boolean onTouchUp(View view, MotionEvent event);

        abstract boolean onTouchMove(View view, MotionEvent event);
    }

    /**
     * Handles the "show all" button: on release inside, it sends every leaf id under the cluster
     * to onClusterSelected.
     */
    private class ShowMoreListener extends TouchListenerBase {
        public ShowMoreListener(Marker marker) {
            super(marker);
        }

        @Override
        boolean onTouchDown(final View view, MotionEvent event) {
            if (!isDetached()) {
                setHighlight(view, getResources().getColor(highlightColor));
            }
            return true;
        }

        @Override
        boolean onTouchUp(final View view, MotionEvent event) {
            // The highlight is removed 300 ms later unless the view has been pressed again in the
            // meantime.
            if (!isDetached() && isPressed()) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached() && !isPressed()) {
                            setHighlight(view, Color.TRANSPARENT);
                        }
                    }
                }, 300);

                if (isInside(view, event)) {
                    ArrayList<Long> atmIds = new ArrayList<Long>();
                    ArrayList<Long> officeIds = new ArrayList<Long>();
                    collectPointIds(marker, atmIds, officeIds);

                    balloonCallbacks.onClusterSelected(getActivity(), atmIds, officeIds);
                }
            }
            return true;
        }

        @Override
        boolean onTouchMove(final View view, MotionEvent event) {
            if (!view.isShown() && isPressed() && !isInside(view, event)) {
                setHighlight(view, Color.TRANSPARENT);
            }
            return true;
        }
    }

    /**
     * Handles the zoom button: on release inside, the camera fits every marker in the cluster.
     */
    private class ClusterZoomListener extends TouchListenerBase {
        private List<Marker> clusterMarkers;

        public ClusterZoomListener(Marker marker, List<Marker> clusterMarkers) {
            super(marker);
            this.clusterMarkers = clusterMarkers;
        }

        @Override
        boolean onTouchDown(final View view, MotionEvent event) {
            if (!isDetached()) {
                setHighlight(view, getResources().getColor(highlightColor));
            }
            return true;
        }

        @Override
        boolean onTouchUp(final View view, MotionEvent event) {
            if (!isDetached() && getExtendedMap() != null && isPressed()) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached() && !isPressed()) {
                            setHighlight(view, Color.TRANSPARENT);
                        }
                    }
                }, 300);

                if (isInside(view, event)) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker m : clusterMarkers) {
                        builder.include(m.getPosition());
                    }

                    // The padding matches the load framing, so pins at the edges stay fully
                    // visible.
                    getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), getMarkerHeight() * 2));
                }
            }
            return true;
        }

        @Override
        boolean onTouchMove(final View view, MotionEvent event) {
            if (!view.isShown() && isPressed() && !isInside(view, event)) {
                setHighlight(view, Color.TRANSPARENT);
            }

            return true;
        }
    }

    /**
     * Handles a single item in a cluster balloon. The wrapper marker is the cluster whose balloon
     * is redrawn on highlight; the real marker is the one reported on tap.
     */
    private class MarkerItemListener extends TouchListenerBase {
        private final Marker itemMarker;

        public MarkerItemListener(Marker wrapperMarker, Marker realMarker) {
            super(wrapperMarker);
            this.itemMarker = realMarker;
        }

        @Override
        boolean onTouchDown(final View view, MotionEvent event) {
            if (!isDetached()) {
                setHighlight(view, getResources().getColor(highlightColor));
            }
            return true;
        }

        @Override
        boolean onTouchUp(final View view, MotionEvent event) {
            if (!isDetached() && isPressed()) {
                // Unlike the cluster buttons, the highlight is removed on the next UI pass, not
                // after 300 ms.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached() && !isPressed()) {
                            setHighlight(view, Color.TRANSPARENT);
                        }
                    }
                });

                // onMarkerSelected ignores nested clusters, so tapping an item that is itself a
                // cluster reports nothing.
                if (isInside(view, event)) {
                    onMarkerSelected(itemMarker);
                }
            }
            return true;
        }

        @Override
        boolean onTouchMove(final View view, MotionEvent event) {
            if (!isDetached() && isPressed() && !isInside(view, event)) {
                setHighlight(view, Color.TRANSPARENT);
            }

            return true;
        }
    }

    /**
     * Chooses a cluster's icon from the kinds of points it holds, using three flags: any ATM, any
     * cash-in ATM, any office.
     */
    private class ClusterIconProvider implements ClusterOptionsProvider {

        private final int atmIndex = 0;
        private final int cashinIndex = 1;
        private final int officeIndex = 2;

        /**
         * Sets flags from each leaf's MarkerInfo, recursing into nested clusters, and stops as
         * soon as all three are set. A leaf without MarkerInfo ends the scan of its list.
         */
        private boolean[] collectFlags(boolean[] flags, List<? extends Marker> markers) {
            if (flags[atmIndex] && flags[cashinIndex] && flags[officeIndex]) {
                return flags;
            }

            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.get(i);
                if (marker.isCluster()) {
                    flags = collectFlags(flags, marker.getMarkers());
                } else {
                    MarkerInfo info = getMarkerInfo(marker);
                    if (info == null) {
                        return flags;
                    }

                    if (info.atmId != null) {
                        flags[atmIndex] = true;
                        if (info.cashin) {
                            flags[cashinIndex] = true;
                        }
                    }

                    if (info.officeId != null) {
                        flags[officeIndex] = true;
                    }
                }

                // Early exit: once all three kinds are found, no further marker can change the
                // icon.
                if (flags[atmIndex] && flags[cashinIndex] && flags[officeIndex]) {
                    return flags;
                }
            }

            return flags;
        }

        @Override
        public ClusterOptions getClusterOptions(List<Marker> elements) {
            boolean[] flags = new boolean[]{false, false, false};

            flags = collectFlags(flags, elements);

            BitmapDescriptor iconDescriptor;

            // Example: two plain ATMs and one office give flags [true, false, true], which falls
            // to the mixed branch and yields the green-orange icon.
            if (flags[atmIndex] && !flags[officeIndex]) {
                iconDescriptor = flags[cashinIndex] ? iconFactory.getMoneyIcon() : iconFactory.getAtmIcon();
            } else if (!flags[atmIndex] && flags[officeIndex]) {
                iconDescriptor = iconFactory.getOfficeIcon();
            } else {
                // Mixed clusters, and clusters whose flags stayed empty, use the two-color icons,
                // picking blue-orange when any cash-in ATM was seen.
                iconDescriptor = flags[cashinIndex] ? iconFactory.getAtmBlueOrangeIcon() :
                        iconFactory.getAtmGreenOrangeIcon();
            }

            // Same anchors as single markers, so cluster pins and balloons line up with them.
            ClusterOptions options = new ClusterOptions();
            options.anchor(0.3f, 1.0f);
            options.icon(iconDescriptor);
            options.infoWindowAnchor(0.3f, 0.05f);
            return options;
        }

    }

    /**
     * Builds balloon contents for the map: a list view for clusters and a filled-in layout for
     * single markers.
     */
    private class MarkerBalloonAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Returning null keeps the map's default balloon frame, and the map then asks
         * getInfoContents for the inner view.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // When the marker is the one the touch wrapper already holds, its existing view is
            // returned, so the listeners and highlight state survive a redraw.
            if (marker == null) {
                return null;
            } else if (infoLayout != null && marker.equals(infoLayout.getMarker())) {
                return infoLayout.getInfoWindow();
            }


            // Clusters get a list of their members; leaves get a single point balloon.
            if (marker.isCluster()) {
                List<Marker> markers = marker.getMarkers();
                return buildClusterBalloon(marker, markers);
            } else {
                return buildMarkerBalloon(marker);
            }
        }

        /**
         * Lists up to maxVisible members, and from the first member past that limit it reveals the
         * "show all" and zoom buttons and stops. For example, 5 members with the defaults give 3
         * items and the text for 5.
         */
        private View buildClusterBalloon(Marker marker, List<Marker> markers) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            LinearLayout container = (LinearLayout) inflater.inflate(MapResources.layout.raltenor_maps_custom_baloons_list, null);

            for (int i = 0; i < markers.size(); i++) {
                if (i < clusterSettings.maxVisible) {
                    // Items are built through getInfoContents(), which for leaves clears the
                    // infoLayout marker. setMarker at the end must therefore come after the loop.
                    View itemView = getInfoContents(markers.get(i));
                    itemView.setClickable(true);

                    Marker m = markers.get(i);
                    itemView.setOnTouchListener(new MarkerItemListener(marker, m));

                    // Inserting at index 0 puts each new item before everything already in the
                    // container, including the layout's own button rows.
                    container.addView(itemView, 0);
                } else {
                    // Buttons are revealed only when the cluster has more members than maxVisible;
                    // smaller clusters list all members without them.
                    if (clusterSettings.showMoreButton) {
                        View moreView = container.findViewById(MapResources.id.fl_morePoints);
                        moreView.setVisibility(View.VISIBLE);
                        moreView.setClickable(true);
                        moreView.setOnTouchListener(new ShowMoreListener(marker));

                        TextView text = (TextView) moreView.findViewById(MapResources.id.tv_morePoints);
                        text.setText(getString(MapResources.string.pokazat_vse_x, markers.size()));
                    }
                    if (clusterSettings.showZoomButton) {
                        View zoomView = container.findViewById(MapResources.id.fl_zoomBalloon);
                        zoomView.setVisibility(View.VISIBLE);
                        zoomView.setClickable(true);
                        zoomView.setOnTouchListener(new ClusterZoomListener(marker, markers));
                    }
                    break;
                }
            }

            // The slop listener and setMarker make the wrapper hold this container for the
            // cluster, so the check in getInfoContents returns it on redraw.
            container.setOnTouchListener(new TouchSlopListener());
            infoLayout.setMarker(marker, container);
            return container;
        }

        /**
         * Fills the marker's balloon layout with address, title and optional status icon. It
         * returns null when the marker has no MarkerInfo or layout.
         */
        private View buildMarkerBalloon(Marker marker) {
            View view = null;
            MarkerInfo markerInfo = getMarkerInfo(marker);
            // A single-point balloon clears the wrapper's held marker, so the next cluster balloon
            // is built fresh.
            infoLayout.setMarker(null, null);
            if ((markerInfo != null) && (markerInfo.balloonLayoutRes != null)) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(markerInfo.balloonLayoutRes, null);
                TextView addressText = (TextView) view.findViewById(MapResources.id.text1);
                TextView titleText = (TextView) view.findViewById(MapResources.id.text2);
                ImageView iv = (ImageView) view.findViewById(MapResources.id.iv_status);
                addressText.setText(markerInfo.address);
                titleText.setText(marker.getTitle());

                // The image is made invisible rather than gone, so the balloon keeps the same size
                // with or without status.
                if (markerInfo.statusImageRes != null) {
                    iv.setImageResource(markerInfo.statusImageRes);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Hash key pairing an ATM id with an office id; for markers built here, one of the two is
     * null.
     */
    private class MarkerKey {
        public Long firstId;
        public Long secondId;

        MarkerKey(Long firstId, Long secondId) {
            this.firstId = firstId;
            this.secondId = secondId;
        }

        /**
         * Hashes the joined text of both ids. For example, ATM 5 with no office hashes "5_null".
         */
        @Override
        public int hashCode() {
            return (firstId + "_" + secondId).hashCode();
        }

        /**
         * Compares both ids pairwise, treating two nulls as a match.
         */
        @Override
        public boolean equals(Object other) {
            MarkerKey o = (MarkerKey) other;

            return (this.firstId == null && o.firstId == null || this.firstId.equals(o.firstId)) &&
                    (this.secondId == null && o.secondId == null || (this.secondId.equals(o.secondId)));
        }
    }

    /**
     * Looks up a marker by the same id pair MarkerAddTask used as its key.
     */
    private Marker findMarker(Long atmId, Long officeId) {
        return markersByKey.get(new MarkerKey(atmId, officeId));
    }

    /**
     * Creates the receiver once and registers it for location, status-finish and filter-update
     * actions. It also starts the status watch, which unregisterFilterReceiver stops.
     */
    private void registerFilterReceiver() {
        if (filterReceiver == null) {
            filterReceiver = new LocalReceiver() {
                @Override
                public void handleIntent(Context context, Intent intent) {
                    // A new filter rebuilds the query right away, while the map reload is left to
                    // the delayed refreshTask below.
                    if (intent.hasExtra("extra_filter")) {
                        filter = intent.getStringExtra("extra_filter");
                        // A selected point is dropped when the filter text changes. For example,
                        // from the initial "" to "abc" it clears the point; repeating "abc" keeps
                        // it.
                        if (selectedGeoPoint != null && !previousFilter.equals(filter)) {
                            selectedGeoPoint = null;
                        }

                        previousFilter = filter;
                        reloadGeoPoints();
                    }

                    // Any of the three actions schedules the delayed refresh, but only when
                    // settings are loaded and the view exists.
                    if (filterState != null && getView() != null) {
                        getView().removeCallbacks(refreshTask);
                        getView().postDelayed(refreshTask, 700);
                    }
                }

                @Override
                public String toString() {
                    return getClass().getName();
                }
            };
        }

        // This local IntentFilter named filter hides the filter field inside this method.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_location");
        filter.addAction("action_update_status_finish");
        filter.addAction("action_update_filter");
        LocalReceiver.register(getActivity(), filterReceiver, filter);

        GeoPointStatusUpdateService.startWatch(getActivity());
    }

    /**
     * Unregisters the receiver when one was created and stops the status watch started in
     * registerFilterReceiver.
     */
    private void unregisterFilterReceiver() {
        if (filterReceiver != null) {
            LocalReceiver.unregister(getActivity(), filterReceiver);
        }

        GeoPointStatusUpdateService.stopWatch(getActivity());
    }

    /**
     * Created once and reused across resume/pause cycles.
     */
    private LocalReceiver filterReceiver;
    /**
     * Starts empty, so the first broadcast whose filter is non-empty clears any selected point.
     */
    private String previousFilter = "";

    /**
     * Converts 20dp to pixels once. For example, 40px at density 2.
     */
    private int getBalloonOffset() {
        if (balloonOffset == null) {
            balloonOffset = (int) android.util.TypedValue.applyDimension(
                    android.util.TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        }

        return balloonOffset;
    }

    /**
     * Decodes the ATM pin once and caches its height in pixels. For example, a 60px pin gives
     * 120px padding wherever the bounds are padded with twice the height.
     */
    private int getMarkerHeight() {
        if (markerHeight == 0) {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), MapResources.drawable.ic_pin_atm);
            markerHeight = iconBitmap.getHeight();
        }

        return markerHeight;
    }

    /**
     * Null falls back to the no-op listener, so callers can detach their callbacks safely.
     */
    public void setBalloonCallbacks(BalloonCallbacks cb) {
        if (cb != null) {
            balloonCallbacks = cb;
        } else {
            balloonCallbacks = new NoOpCallbacks();
        }
    }

    /**
     * Replaces the settings and, while the fragment is added, rebuilds the query and reloads on
     * the UI thread.
     */
    @Override
    public void setFilterState(GeoPointStore.GeoPointSettings newState) {
        filterState = newState;

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadGeoPoints();
                    refreshMap();
                }
            });
        }
    }

    /**
     * Works on a copy so the masking does not change filterState. option4 is kept only while
     * office status is shown, and option5 only while ATM status is shown. queryFactory takes
     * precedence over GeoPointQuery.create when set.
     */
    private void reloadGeoPoints() {
        // settings stays null while filterState is null, and the query is then built without
        // settings.
        GeoPointStore.GeoPointSettings settings = null;

        if (filterState != null) {
            settings = new GeoPointStore.GeoPointSettings(filterState);
            settings.option4 = settings.option4 && officeStatusShown;
            settings.option5 = settings.option5 && atmStatusShown;
        }

        if (queryFactory != null) {
            query = queryFactory.create(filter, selectedGeoPoint, atmIds, officeIds, settings);
        } else {
            query = GeoPointQuery.create(filter, selectedGeoPoint, atmIds, officeIds, settings);
        }
    }

    /**
     * A SecurityException from the map is swallowed, so the my-location layer simply stays off
     * when location permission is missing.
     */
    private void setMyLocationEnabled(boolean onoff) {
        try {
            getExtendedMap().setMyLocationEnabled(onoff);
        } catch (SecurityException exc) {
            // location permission is not granted
        }
    }

    /**
     * Marks the map ready, sets up its UI and the balloon wrapper, and posts the clustering,
     * listener and camera setup to the view.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mapReady = true;

        if (getExtendedMap() != null) {
            getExtendedMap().getUiSettings().setZoomControlsEnabled(false);
            setMyLocationEnabled(true);
            // The built-in zoom controls and my-location button are hidden, while the location
            // layer itself stays on.
            getExtendedMap().getUiSettings().setMyLocationButtonEnabled(false);
            // The wrapper needs the pin height plus the 20dp offset to place balloons above the
            // pin tip.
            infoLayout.setMap(getExtendedMap(), getMarkerHeight() + getBalloonOffset());
            Location lastLocation = LocationUtils.getBestLastLocation(getActivity());
            // Without a last known location, a fixed fallback position is used for the first
            // camera.
            final LatLng pos = lastLocation != null ? new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) : new LatLng(55.747335, 37.628646);

            if (getExtendedMap() != null && getView() != null) {
                infoLayout.setMap(getExtendedMap(), getMarkerHeight() + getBalloonOffset());

                // Posting to the view runs this setup on a later UI pass.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        ClusteringSettings clusteringSettings = new ClusteringSettings();

                        clusteringSettings.clusterOptionsProvider(new ClusterIconProvider());
                        clusteringSettings.addMarkersDynamically(true);
                        // Markers within a cluster size of 20 are grouped, and the icon for each
                        // group comes from ClusterIconProvider.
                        clusteringSettings.clusterSize(20.0);

                        getExtendedMap().setClustering(clusteringSettings);

                        getExtendedMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                onMarkerSelected(marker);
                            }
                        });

                        // Each location change asks GeoPointOrderUpdateService to update, passing
                        // the new location, while the fragment is added.
                        getExtendedMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                            @Override
                            public void onMyLocationChange(Location location) {
                                if (isAdded()) {
                                    GeoPointOrderUpdateService.startUpdate(getActivity(), location);
                                }
                            }
                        });

                        // A tap on empty map clears the wrapper's held marker, so a later balloon
                        // is rebuilt rather than reused.
                        getExtendedMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                infoLayout.setMarker(null, null);
                            }
                        });


                        // Installed after clustering, so cluster balloons come from
                        // MarkerBalloonAdapter.
                        getExtendedMap().setInfoWindowAdapter(new MarkerBalloonAdapter());

                        // The saved camera wins over the default zoom-13 view; cameraPosition is
                        // left set here, so the first camera step after a load applies it again.
                        if (cameraPosition == null) {
                            getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13.0f));
                        } else {
                            getExtendedMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                });
            }
        }
    }
}
