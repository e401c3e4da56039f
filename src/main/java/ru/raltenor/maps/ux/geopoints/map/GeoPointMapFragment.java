/*
 * Screen fragment that hosts a GeoPointsMapFragment child and places zoom and find-me buttons
 * around it. The filter string, geo point and id arrays travel through the arguments bundle from
 * newInstance to onCreate, and onViewCreated builds the child map from them together with the
 * balloon callbacks given through setMapListener. The zoom buttons zoom one step on a tap or
 * continuously on a vertical drag. The find-me button centres the camera on the device location
 * and is shown only with fine location permission. A menu item forwards to a list screen through
 * the callbacks.
 */
package ru.raltenor.maps.ux.geopoints.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.geopoints.GeoPointFilterFragment;

public class GeoPointMapFragment extends GeoPointFilterFragment<GeoPointsMapFragment> {

    private static final String TAG = GeoPointMapFragment.class.getSimpleName();

    private static final String EXTRA_GEO_POINT = TAG + "::extra_geo_point_row";

    private static final String EXTRA_FILTER = TAG + "::extra_filter";

    private static final String EXTRA_ATM_IDS = TAG + "::extra_atm_ids";

    private static final String EXTRA_OFFICE_IDS = TAG + "::extra_office_ids";

    private String filter;

    private GeoPoint geoPoint;

    private long[] atmIds;

    private long[] officeIds;

    private Button zoomInButton;
    private Button zoomOutButton;
    private Button findMeButton;

    /**
     * Handed to the child map fragment when the view is created, so it must be set before
     * onViewCreated to reach the map; the menu item also uses it.
     */
    private GeoPointsMapFragment.BalloonCallbacks mapListener;

    public static GeoPointMapFragment newInstance(String filter, GeoPoint geoPoint,
                                                  long[] atmIds, long[] officeIds) {
        GeoPointMapFragment fragment = new GeoPointMapFragment();
        Bundle arguments = createArguments(filter, geoPoint, atmIds, officeIds);
        fragment.setArguments(arguments);
        return fragment;
    }

    public GeoPointsMapFragment.BalloonCallbacks getMapListener() {
        return mapListener;
    }

    public void setMapListener(GeoPointsMapFragment.BalloonCallbacks mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Only non-null values are stored, so onCreate finds no key for an omitted value and leaves
     * the matching field null.
     */
    protected static Bundle createArguments(String filter, GeoPoint geoPoint,
                                            long[] atmIds, long[] officeIds) {
        Bundle bundle = new Bundle();
        if (geoPoint != null) bundle.putSerializable(EXTRA_GEO_POINT, geoPoint);
        if (filter != null) bundle.putString(EXTRA_FILTER, filter);
        if (atmIds != null) bundle.putLongArray(EXTRA_ATM_IDS, atmIds);
        if (officeIds != null) bundle.putLongArray(EXTRA_OFFICE_IDS, officeIds);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(EXTRA_FILTER)) {
                this.filter = extras.getString(EXTRA_FILTER);
            }
            if (extras.containsKey(EXTRA_GEO_POINT)) {
                this.geoPoint = (GeoPoint) extras.getSerializable(EXTRA_GEO_POINT);
            }
            if (extras.containsKey(EXTRA_ATM_IDS)) {
                this.atmIds = extras.getLongArray(EXTRA_ATM_IDS);
            }
            if (extras.containsKey(EXTRA_OFFICE_IDS)) {
                this.officeIds = extras.getLongArray(EXTRA_OFFICE_IDS);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MapResources.layout.raltenor_maps_fragment_geo_point_map_container, container, false);
        zoomInButton = (Button) view.findViewById(MapResources.id.bt_geoPointZoomIn);
        zoomOutButton = (Button) view.findViewById(MapResources.id.bt_geoPointZoomOut);
        findMeButton = (Button) view.findViewById(MapResources.id.bt_geoPointFindMe);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child map fragment is built from the values read in onCreate, in place of one
        // restored with the view. Its balloon callbacks are set before the transaction is committed.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        setContentFragment(GeoPointsMapFragment.newFilteredInstance(filter, geoPoint, atmIds, officeIds));
        getContentFragment().setBalloonCallbacks(getMapListener());
        transaction.replace(MapResources.id.fl_mapFragmentContent, getContentFragment());
        transaction.commit();

        // Without fine location permission the button is hidden but keeps its layout space, and no
        // click handler is set.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            findMeButton.setVisibility(View.INVISIBLE);
        }else {
            findMeButton.setVisibility(View.VISIBLE);
            findMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens while the map or its my-location fix is unavailable;
                    // otherwise the camera glides to the fix and keeps its current zoom.
                    if (getContentFragment()!=null&&getContentFragment().getMap()!=null){
                        Location location = getContentFragment().getMap().getMyLocation();
                        if (location!=null){
                            getContentFragment().getMap()
                                    .animateCamera(CameraUpdateFactory.newLatLng(
                                            new LatLng(
                                                    location.getLatitude(),
                                                    location.getLongitude()
                                            )));
                        }
                    }
                }
            });
        }

        // Each zoom button gets its own listener, so the drag start state is kept per button.
        zoomInButton.setOnTouchListener(new ZoomTouchListener(true));
        zoomOutButton.setOnTouchListener(new ZoomTouchListener(false));
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.createMenu(menu, inflater);

        // The map menu is inflated only while the filter screen is shown; otherwise an existing
        // map item, if there is one, is hidden.
        if (isFilterScreenShown()) {
            inflater.inflate(MapResources.menu.legal_menu_geo_points_map, menu);
        } else {
            MenuItem item = menu.findItem(MapResources.id.menu_geoPointMap);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == MapResources.id.menu_geoPointMap) {
            // The item is always reported as handled, but only a NoOpCallbacks listener acts on
            // it, by showing the list.
            if (mapListener instanceof GeoPointsMapFragment.NoOpCallbacks) {
                ((GeoPointsMapFragment.NoOpCallbacks) mapListener).showList();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Turns touches on a zoom button into camera zoom: a vertical drag zooms continuously from the
     * zoom held at touch-down, and a release close to the touch-down point zooms one step in the
     * button's direction.
     */
    private class ZoomTouchListener implements View.OnTouchListener{

        private boolean zoomIn;
        private float downY = 0;
        private float startZoom = 0;

        public ZoomTouchListener(boolean zoomIn){
            this.zoomIn = zoomIn;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (event!=null&&getContentFragment()!=null&&getContentFragment().getMap()!=null
                    &&getContentFragment().getMap().getCameraPosition()!=null) {
                // Touch-down records the finger position and camera zoom that later moves are
                // measured from.
                if (event.getAction()==MotionEvent.ACTION_DOWN){
                    downY = event.getY();
                    startZoom = getContentFragment().getMap().getCameraPosition().zoom;
                }
                if (event.getAction()==MotionEvent.ACTION_MOVE){
                    // Dragging upward gives a positive distance and zooms in, whichever button is
                    // held; with pixel units applyDimension returns the value unchanged. Example:
                    // from zoom 12, a drag 250 px up gives 12 + 250/100 = 14.5, and a drag 100 px
                    // down gives 11.
                    float dist = downY - event.getY();
                    dist = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,dist,getResources().getDisplayMetrics());
                    float calcZoom = startZoom +(dist/100);
                    getContentFragment().getMap().moveCamera(CameraUpdateFactory.zoomTo(calcZoom));
                }
                if (event.getAction()==MotionEvent.ACTION_UP){
                    // The distance is absolute, so a small slip in either direction still counts
                    // as a tap. Example: a release 4 px from the touch-down point zooms one step,
                    // while one 30 px away only ends the drag.
                    float dist = Math.abs(downY-event.getY());
                    dist = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,dist,getResources().getDisplayMetrics());
                    // a short press without dragging zooms by one step
                    if (dist<10){
                        if (zoomIn)
                            getContentFragment().getMap().animateCamera(CameraUpdateFactory.zoomIn());
                        else
                            getContentFragment().getMap().animateCamera(CameraUpdateFactory.zoomOut());
                    }
                }

            }

            // Returning false passes each event on to the button's own touch handling.
            return false;
        }
    }
}
