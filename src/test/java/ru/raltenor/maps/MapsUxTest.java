/*
 * Robolectric UI tests that walk the bank's maps dashboard as a user would. Each test simulates a
 * GPS location, logs in through TestHost, opens the dashboard from the main screen's Map item,
 * waits on app.runUntil conditions and then asserts on list rows, map markers, detail sheets and
 * dialogs. The fields context, app, screen and dashboard are shared. startDashboard or openMap
 * must run before any helper that reads dashboard, and turn() replaces dashboard with the
 * recreated instance. Helpers look up views and fragments on every call instead of caching them,
 * because switching screens or recreating the activity replaces them.
 */
package ru.raltenor.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import ru.raltenor.TestHost;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.format.DateFormats;
import ru.raltenor.maps.prefs.InitVersionPrefs;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.GeoPointInitializationService;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ui.SearchHelper;
import ru.raltenor.maps.ux.geopoints.GeoPointDashboardActivity;
import ru.raltenor.maps.ux.geopoints.list.GeoPointListFragment;
import ru.raltenor.maps.ux.geopoints.list.GeoPointsListFragment;
import ru.raltenor.maps.ux.geopoints.map.GeoPointsMapFragment;
import ru.raltenor.maps.ux.geopoints.map.InfoWindowTouchLayout;
import ru.raltenor.maps.ux.geopoints.office.AtmDetailsFragment;
import ru.raltenor.maps.ux.geopoints.office.OfficeDetailsFragment;
import ru.raltenor.prefs.GeoPointStore;

@RunWith(RobolectricTestRunner.class)
public class MapsUxTest {
    /**
     * The Robolectric application, used for system services, preferences and resources in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new driver is made in setUp for each test, and tearDown calls finish on it even in tests
     * that never open the dashboard.
     */
    private AppDriver app;
    /**
     * Kept so turn() can recreate the activity. It stays unset in tests that host a map through
     * hostMap.
     */
    private ActivityController<GeoPointDashboardActivity> screen;
    /**
     * The current dashboard instance. It must be read again from screen after a recreate, because
     * recreating makes a new activity object.
     */
    private GeoPointDashboardActivity dashboard;

    /**
     * Runs once for the class, before the first setUp, so every test talks to the same bank
     * server.
     */
    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // A fresh driver per test, made after TestHost.reset, so no wait state carries over from
        // the previous test.
        app = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        app.finish();
        TestHost.settle();
    }

    /**
     * On a device with OpenGL ES 2 (the mini-maps need it), the location permission and a fix at
     * the bank's default point: from the main screen's Map item to the list, nearest first.
     */
    private void openMap() throws Exception {
        // An accuracy of 0 skips setAccuracy in startDashboard, so this location carries no
        // accuracy at all.
        openMap(55.747335, 37.628646, 0, "Офис «Китай-город»");
    }

    /** As openMap, with the fix at latitude, longitude (of the accuracy in metres, 0 for none) and the row nearest to it. */
    private void openMap(double latitude, double longitude, float accuracy, String nearest) throws Exception {
        // The wait needs the list to exist with all five points in its adapter, even though only
        // three rows fit on screen. scrollToTop always returns true; it sits inside the condition
        // only to scroll on every poll.
        startDashboard(latitude, longitude, accuracy);
        // points that the list showed before their distances were known keep the first row in
        // place as the rows reorder: the user scrolls back to the top
        app.runUntil(() -> list() != null && list().getAdapter().getItemCount() == 5 && scrollToTop() && rows().indexOf(nearest) == 0);
    }

    /** From the main screen's Map item to the dashboard, on such a device with such a fix; the app's services not yet run. */
    private void startDashboard(double latitude, double longitude, float accuracy) throws Exception {
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 reads as 2.0.
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(gl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the location is simulated on it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Only a positive accuracy is set, so a Location made with 0 reports no accuracy.
        // anAccurateFixOrdersTheListFromIt passes 12 to get the other case.
        if (accuracy > 0) here.setAccuracy(accuracy);
        // Stamped with the current time so the location is not dated at zero.
        here.setTime(System.currentTimeMillis());
        // The location exists before login and launch, so the dashboard can read it as soon as it
        // starts.
        shadowOf(locations).simulateLocation(here);
        MainActivity main = TestHost.loginAs("ivanov", "Card2024");
        main.findViewById(ru.raltenor.transport.R.id.menuMap).performClick();
        // Under Robolectric the click only records the intent. It is taken from the main
        // activity's shadow here and started through TestHost.start.
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = TestHost.start(GeoPointDashboardActivity.class, intent);
        dashboard = screen.get();
    }

    /**
     * Null whenever the dashboard is not showing the list, for example on the map or a details
     * sheet.
     */
    private RecyclerView list() {
        return dashboard.findViewById(R.id.lv_geopointsList);
    }

    /**
     * scrollToPosition only requests the scroll, which takes effect on the next layout. The
     * constant true lets the call be chained inside a runUntil condition.
     */
    private boolean scrollToTop() {
        list().scrollToPosition(0);
        return true;
    }

    /** The names in the list's rows on the screen. */
    private List<String> rows() {
        // Asks the layout manager for positions 0, 1, 2 and so on, stopping at the first position
        // that has no view. With five items and three laid out, it returns three names. It returns
        // an empty list when the list is missing or hidden.
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        if (list != null && list.isShown()) {
            // names.size() doubles as the next position to look up, so the loop needs no separate
            // counter.
            for (View row; (row = list.getLayoutManager().findViewByPosition(names.size())) != null; ) {
                names.add(text(row, MapResources.id.tv_geoPointOrganization));
            }
        }
        return names;
    }

    /**
     * Returns null for a position that is not laid out; openOffice scrolls first and waits for the
     * row.
     */
    private View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    /**
     * Throws if the id is missing under the view or does not name a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Whatever fills the main content area at the moment: the list, the map or a details sheet.
     */
    private Fragment content() {
        return dashboard.getSupportFragmentManager().findFragmentById(MapResources.id.fl_mainContent);
    }

    /**
     * Waits for the given wall-clock time by handing runUntil a condition on
     * System.currentTimeMillis, so the app keeps running while the test waits.
     */
    private void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        app.runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * The dashboard's toolbar is found under appcompat's action_bar id, and its menu is read on
     * every call.
     */
    private Menu menu() {
        return ((Toolbar) dashboard.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Asserting visibility first makes a test fail at the tap instead of silently triggering a
     * hidden item.
     */
    private void tapMenu(int id) {
        assertTrue(menu().findItem(id).isVisible());
        menu().performIdentifierAction(id, 0);
    }

    /** The dashboard's fragments, those inside fragments included. */
    private List<Fragment> fragments() {
        // Breadth-first: the list grows while it is walked, so the index loop also reaches
        // children of children. A for-each loop would throw ConcurrentModificationException here.
        List<Fragment> all = new ArrayList<>(dashboard.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).getChildFragmentManager().getFragments());
        return all;
    }

    /**
     * Returns the first visible SupportMapFragment in the order of fragments(). On a details sheet
     * that is the mini-map. Returns null when no map is visible.
     */
    private GoogleMap map() {
        for (Fragment fragment : fragments()) {
            if (fragment instanceof SupportMapFragment && fragment.isVisible()) {
                return ((SupportMapFragment) fragment).getExtendedMap();
            }
        }
        return null;
    }

    /**
     * Fails with a NullPointerException when no map is visible, so callers wait for map() to be
     * non-null first.
     */
    private List<String> markers() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map().getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * A down and an up at the same point, 50 ms apart, sent straight to the view. The view treats
     * the pair as a tap.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
    }

    /**
     * The root view of the visible GeoPointsMapFragment, which the fragment lays out as an
     * InfoWindowTouchLayout. Returns null when no map fragment is visible.
     */
    private InfoWindowTouchLayout mapView() {
        for (Fragment f : fragments()) {
            if (f instanceof GeoPointsMapFragment && f.isVisible()) return (InfoWindowTouchLayout) f.getView();
        }
        return null;
    }

    /** Taps the map on the icon of the marker (or cluster) drawn at the position. */
    private void tapAt(LatLng at) {
        // The touch lands 5 pixels above the projected point, on the icon drawn above its anchor,
        // rather than on the anchor itself.
        Point p = map().getProjection().toScreenLocation(at);
        touch(mapView(), p.x, p.y - 5);
    }

    /** Taps the open info window of the marker at the position; the map stand-in places it when it draws the screen. */
    private void tapInfoWindow(LatLng at) {
        // The bitmap, sized like the map view, is only a drawing target; its pixels are never
        // read.
        mapView().draw(new Canvas(Bitmap.createBitmap(mapView().getWidth(), mapView().getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map().getProjection().toScreenLocation(at);
        // The info window sits above the marker by the layout's bottom offset, so the touch goes
        // that far plus 5 pixels above the projected point.
        touch(mapView(), p.x, p.y - mapView().getBottomOffsetPixels() - 5);
    }

    /**
     * Returns the first marker with exactly this title, in getMarkers order, so "Банк" gives the
     * first of the two ATMs. Returns null when no title matches.
     */
    private LatLng position(String title) {
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle().equals(title)) return marker.getPosition();
        }
        return null;
    }

    /**
     * Waits for all five markers, so it only suits a dashboard with no filter or search narrowing
     * the points.
     */
    private void showMap() throws Exception {
        tapMenu(MapResources.id.menu_geoPointListMap);
        app.runUntil(() -> map() != null && markers().size() == 5);
    }

    /**
     * Each zoom-out touch lands inside the button at (5, 5). The Китай-город marker's position is
     * projected afresh at the new zoom, where its icon is drawn as part of the cluster.
     */
    private void zoomOutAndTapTheCrowd(int steps) {
        for (int i = 0; i < steps; i++) {
            touch(dashboard.findViewById(MapResources.id.bt_geoPointZoomOut), 5, 5);
        }
        tapAt(position("Офис «Китай-город»"));
    }

    /**
     * The position must hold an office row. The row is scrolled into view first, because
     * findViewByPosition is null for rows that are off screen.
     */
    private void openOffice(int position) throws Exception {
        list().scrollToPosition(position);
        app.runUntil(() -> row(position) != null);
        row(position).performClick();
        app.runUntil(() -> content() instanceof OfficeDetailsFragment);
    }

    /** The shown dialog with the text, or null. */
    private static Dialog dialogWith(String text) {
        // getShownDialogs also keeps dialogs that were later dismissed, so isShowing filters them
        // out. Returns the first dialog that matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (dialog.isShowing() && !found.isEmpty()) return dialog;
        }
        return null;
    }

    /** Taps the middle of the view with the text in the open cluster balloon, where the map draws it above its marker. */
    private void tapBalloon(String text) {
        // Finds where to touch the balloon. The view's centre is made relative to the info window
        // by adding the left and top of each ancestor. The window is centred on the marker and
        // ends the bottom offset above it. Example: marker at (400, 600), window 200 by 100,
        // offset 20 and view centre at (50, 30) in the window give a touch at (350, 510).
        InfoWindowTouchLayout layout = mapView();
        ArrayList<View> found = new ArrayList<>();
        layout.getInfoWindow().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view in the balloon shows the text.
        View view = found.get(0);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != layout.getInfoWindow(); v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        Point marker = map().getProjection().toScreenLocation(layout.getMarker().getPosition());
        touch(layout, marker.x - layout.getInfoWindow().getWidth() / 2 + x, marker.y - layout.getInfoWindow().getHeight() - layout.getBottomOffsetPixels() + y);
    }

    /** The device turns: Android saves the dashboard's state and makes it anew from that. */
    private void turn() {
        // recreate goes through saving the instance state, destroying the activity and building a
        // new one. That is why dashboard is read again on the next line.
        screen.recreate();
        dashboard = screen.get();
    }

    /**
     * Counts through nested fragments with isInstance, so subclasses of the type count too.
     */
    private int added(Class<?> type) {
        int n = 0;
        for (Fragment f : fragments()) if (type.isInstance(f)) n++;
        return n;
    }

    /** Nearest first: name, street, distance coloured by kind, the status icon. */
    @Test
    public void listShowsThePointsNearestFirst() throws Exception {
        openMap();

        // Five points are loaded, but only the three rows laid out on screen are named.
        assertEquals("[Офис «Китай-город», Банк, Банк]", rows().toString());
        TextView distance = row(1).findViewById(MapResources.id.tv_geoPointDistance);
        assertEquals("Москва ул. Ильинка 4", text(row(1), MapResources.id.tv_geoPointStreet));
        // The distance uses a non-breaking space between the number and the unit.
        assertEquals("136\u00a0м", distance.getText().toString());
        assertEquals(context.getResources().getColor(MapResources.color.green), distance.getCurrentTextColor());
        assertEquals(context.getResources().getColor(MapResources.color.orange),
                ((TextView) row(0).findViewById(MapResources.id.tv_geoPointDistance)).getCurrentTextColor());
        ImageView status = row(1).findViewById(MapResources.id.iv_geoPointIndicator);
        // The status icon can appear after the row itself, so the test waits for it to show.
        app.runUntil(() -> status.isShown());
        // The drawable's shadow tells which resource the icon was made from.
        assertEquals(MapResources.drawable.ic_work, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /** A fix of 30 m or better orders the list from there, not from the bank's default point. */
    @Test
    public void anAccurateFixOrdersTheListFromIt() throws Exception {
        // An accuracy of 12 m is within the 30 m in the test's description, so an ATM becomes the
        // nearest row instead of the office.
        openMap(55.75140, 37.62980, 12, "Банк");

        List<String> distances = new ArrayList<>();
        for (int i = 0; i < rows().size(); i++) distances.add(text(row(i), MapResources.id.tv_geoPointDistance));
        assertEquals("[257\u00a0м, 374\u00a0м, 420\u00a0м]", distances.toString());
    }

    /** The offices toggle is saved and leaves the ATMs in the list and on the map; the last toggle stays on. */
    @Test
    public void filterShowsOnlyTheChosenKinds() throws Exception {
        openMap();
        // The ATM filter row starts hidden.
        assertEquals(View.GONE, dashboard.findViewById(MapResources.id.tb_atmFilter).getVisibility());

        // Clicking the offices toggle leaves only the two ATMs in the list.
        dashboard.findViewById(MapResources.id.tb_officeFilter).performClick();
        app.runUntil(() -> rows().size() == 2);
        assertEquals("[Банк, Банк]", rows().toString());
        ToggleButton cashIn = dashboard.findViewById(MapResources.id.tb_atmCacheIn);
        cashIn.performClick();
        assertTrue(cashIn.isChecked());
        // loadOptions answers through a callback, so the result goes into a one-element array. The
        // lambda can only capture effectively final locals, and the wait below polls the array.
        GeoPointStore.GeoPointSettings[] saved = new GeoPointStore.GeoPointSettings[1];
        GeoPointStore.loadOptions(context, result -> saved[0] = result, null);
        app.runUntil(() -> saved[0] != null);
        assertFalse(saved[0].option1);

        tapMenu(MapResources.id.menu_geoPointListMap);
        app.runUntil(() -> map() != null && markers().size() == 2);
        assertEquals("[Банк, Банк]", markers().toString());
    }

    /** The search text narrows the list and the map to matching addresses; with no match, the empty text. */
    @Test
    public void searchNarrowsTheListAndTheMap() throws Exception {
        openMap();
        SearchView search = (SearchView) menu().findItem(R.id.menu_geo_point_search).getActionView();
        // Opens the search field. Passing false to setQuery changes the text without submitting
        // it.
        search.setIconified(false);
        search.setQuery("п", false);
        // Typing "п" first and then the full word sends the query through an intermediate text
        // before it reaches one with no match.
        search.setQuery("пятницкая", false);
        TextView empty = dashboard.findViewById(R.id.tvEmpty);
        app.runUntil(() -> empty.isShown());
        assertEquals("Банкоматы или офисы не найдены", empty.getText().toString());

        search.setQuery("ильинка", false);
        app.runUntil(() -> rows().size() == 2);
        assertEquals("[Банк, Офис «Ильинка»]", rows().toString());
        tapMenu(MapResources.id.menu_geoPointListMap);
        app.runUntil(() -> map() != null && markers().size() == 2);
        assertEquals("[Банк, Офис «Ильинка»]", markers().toString());
    }

    /** Turned on the list and on the map, the dashboard shows one list and one map, each with its points. */
    @Test
    public void turningTheDeviceKeepsOneListAndOneMap() throws Exception {
        // The first turn happens on the list; afterwards exactly one list fragment may exist,
        // counted through nested managers.
        openMap();
        turn();
        app.runUntil(() -> rows().size() == 3);
        assertEquals(1, added(GeoPointsListFragment.class));

        showMap();
        // Turned while on the map, the dashboard comes back showing the list, so the map is opened
        // again before counting map fragments.
        turn();
        app.runUntil(() -> rows().size() == 3);
        showMap();
        assertEquals(1, added(GeoPointsMapFragment.class));
    }

    /** Turned, the map of a details sheet (loading no points of its own) stays empty as the user searches the dashboard. */
    @Test
    public void anEmptyLoadMapStaysEmptyAfterATurn() throws Exception {
        // Turning the hosted map makes GeoPointsMapFragment restore from saved state. The search
        // is then applied through SearchHelper, and two seconds give any reload time to add
        // markers.
        ActivityController<FragmentActivity> host = hostMap(GeoPointsMapFragment.newEmptyLoadInstance(true));
        host.recreate();
        app.runUntil(() -> hostedMap(host) != null);
        new SearchHelper(context).applyQuery("ильинка");
        runFor(2000);
        assertEquals(0, hostedMap(host).getMarkers().size());
    }

    /** Turned, a map made for one office still shows that office alone when the filter next changes. */
    @Test
    public void aMapOfOnePointKeepsItAfterATurn() throws Exception {
        GeoPoint office = new GeoPoint();
        office.geoPointType = "OFFICE";
        office.office_id = 201L;
        ActivityController<FragmentActivity> host = hostMap(GeoPointsMapFragment.newInstance(office));
        // Waits for the single office marker before turning, so the restore starts from a map that
        // already shows it.
        app.runUntil(() -> hostedMap(host) != null && hostedMap(host).getMarkers().size() == 1);
        host.recreate();
        app.runUntil(() -> hostedMap(host) != null);
        // One second lets the restored fragment settle before the filter changes.
        runFor(1000);
        // every kind of point
        hosted(host).setFilterState(new GeoPointStore.GeoPointSettings());
        app.runUntil(() -> !hostedMap(host).getMarkers().isEmpty());
        // Waits two more seconds after the first marker appears, so any extra markers added later
        // would still be counted.
        runFor(2000);
        assertEquals(1, hostedMap(host).getMarkers().size());
    }

    /** The points loaded from the app's bundled file, and the map fragment in a plain activity. */
    private ActivityController<FragmentActivity> hostMap(GeoPointsMapFragment map) throws Exception {
        // Starts the initialization service and waits until InitVersionPrefs no longer asks for
        // initialization. The map is added after that with commitNow, so the fragment is attached
        // when this method returns.
        GeoPointInitializationService.start(context);
        app.runUntil(() -> !InitVersionPrefs.isInitRequired(context));
        ActivityController<FragmentActivity> host = TestHost.start(FragmentActivity.class, null);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        return host;
    }

    private static GeoPointsMapFragment hosted(ActivityController<FragmentActivity> host) {
        // Looked up by its container id each time, so after a recreate it returns the restored
        // instance.
        return (GeoPointsMapFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static GoogleMap hostedMap(ActivityController<FragmentActivity> host) {
        return hosted(host).getExtendedMap();
    }

    /** Points loaded for the first time while the user is away show as the list on return. */
    @Test
    public void firstLoadFinishedWhileAwayShowsTheList() throws Exception {
        // Only starts the dashboard and pauses it at once, so the points finish loading while the
        // activity is paused. The list must still appear after resume.
        startDashboard(55.747335, 37.628646, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        app.runUntil(() -> !InitVersionPrefs.isInitRequired(context));
        runFor(500);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        app.runUntil(() -> rows().size() == 3);
    }

    /** A marker per point; zoom buttons step the camera, find-me returns it to the fix; the list item returns. */
    @Test
    public void mapShowsThePointsAndMovesTheCamera() throws Exception {
        openMap();
        showMap();
        assertEquals("[Офис «Китай-город», Банк, Банк, Офис «Ильинка», Круглосуточный офис]", markers().toString());

        touch(dashboard.findViewById(MapResources.id.bt_geoPointZoomIn), 5, 5);
        // The camera starts at zoom 13, and each zoom button moves it by one level.
        assertEquals(14f, map().getCameraPosition().zoom, 0);
        touch(dashboard.findViewById(MapResources.id.bt_geoPointZoomOut), 5, 5);
        assertEquals(13f, map().getCameraPosition().zoom, 0);
        // Moving the camera away from the user's location first means the find-me check cannot
        // pass by accident.
        map().moveCamera(CameraUpdateFactory.newLatLng(map().getMarkers().get(1).getPosition()));
        dashboard.findViewById(MapResources.id.bt_geoPointFindMe).performClick();
        assertEquals(new LatLng(55.747335, 37.628646), map().getCameraPosition().target);

        // menu_geoPointMap is the item that takes the dashboard back from the map to the list.
        tapMenu(MapResources.id.menu_geoPointMap);
        app.runUntil(() -> rows().size() == 3);
        assertTrue(content() instanceof GeoPointListFragment);
    }

    /** Crowded points make one cluster: its balloon lists three and "show all", zoom fits them, show-all lists them. */
    @Test
    public void clusterBalloonZoomsAndShowsAllItsPoints() throws Exception {
        openMap();
        showMap();
        // Three zoom-out steps from zoom 13 are enough for the five points to fall into one
        // cluster around Китай-город.
        zoomOutAndTapTheCrowd(3);
        ViewGroup balloon = (ViewGroup) mapView().getInfoWindow();
        assertEquals("Банк", text(balloon.getChildAt(0), MapResources.id.text2));
        assertEquals("Офис «Китай-город»", text(balloon.getChildAt(2), MapResources.id.text2));
        assertEquals("Показать все (5)", text(balloon, MapResources.id.tv_morePoints));
        tapBalloon("Приблизить");
        // Zooming to the cluster must go beyond 14 and keep every marker inside the map view's
        // bounds.
        assertTrue(map().getCameraPosition().zoom > 14);
        for (Marker marker : map().getMarkers()) {
            Point point = map().getProjection().toScreenLocation(marker.getPosition());
            assertTrue(new Rect(0, 0, mapView().getWidth(), mapView().getHeight()).contains(point.x, point.y));
        }

        zoomOutAndTapTheCrowd(4);
        // "Показать все (5)" opens the list with all five points, of which three rows fit on
        // screen.
        tapBalloon("Показать все (5)");
        app.runUntil(() -> rows().size() == 3);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    /** A marker's info window opens the ATM's details: name, address, distance, status, hours, banknotes; the route item opens directions to it. */
    @Test
    public void atmDetailsFromAMarkerWithTheRoute() throws Exception {
        openMap();
        showMap();
        // position returns the first "Банк" marker, the ATM whose details are checked here.
        LatLng atm = position("Банк");
        tapAt(atm);
        tapInfoWindow(atm);
        // The route item can become visible after the details fragment appears, so the wait covers
        // both.
        app.runUntil(() -> content() instanceof AtmDetailsFragment && menu().findItem(MapResources.id.menu_atmRoute).isVisible());

        View details = content().getView();
        assertEquals("Адрес: ул. Ильинка, 4", text(details, MapResources.id.tv_address));
        assertEquals("136\u00a0м", text(details, MapResources.id.tv_geoPointDistance));
        assertEquals("Банкомат работает", text(details, MapResources.id.tv_status));
        assertEquals("круглосуточно", text(details, MapResources.id.tv_workTime));
        assertEquals(4, ((ViewGroup) details.findViewById(MapResources.id.ll_banknotes)).getChildCount());
        // The mini-map is a child fragment of the details sheet, so it is looked up through the
        // child fragment manager.
        SupportMapFragment miniMap = (SupportMapFragment) content().getChildFragmentManager().findFragmentById(MapResources.id.fl_detailMap);
        app.runUntil(() -> miniMap.getExtendedMap().getMarkers().size() == 1);
        assertEquals(atm, miniMap.getExtendedMap().getMarkers().get(0).getPosition());

        tapMenu(MapResources.id.menu_atmRoute);
        // The started intent wraps the directions intent in EXTRA_INTENT. saddr is the user's
        // location and daddr is the ATM.
        Intent route = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=55.747335,37.628646&daddr=55.748012,37.626843",
                ((Intent) route.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** A list row opens the office's details: closes-in status, hours by day, rates, services; the route item opens directions. */
    @Test
    public void officeDetailsFromTheList() throws Exception {
        openMap();
        // Position 3 is off screen at first, so openOffice has to scroll to reach it.
        openOffice(3);

        // The wait needs both the status and the first rate cell to be filled.
        View details = content().getView();
        // the status may show from the list's data before the office's own answer brings the rates
        app.runUntil(() -> text(details, R.id.tv_status).length() > 0 && text(details, R.id.tv_row1col2).length() > 0);
        assertEquals("Офис закроется в течение получаса", text(details, R.id.tv_status));
        // The hours are split over three text views, one column each, with one line per group of
        // days.
        assertEquals(" пн-пт\n сб-вс", text(details, R.id.tv_mskWorkTime1));
        assertEquals(" 10:00-19:00\n выходной", text(details, R.id.tv_mskWorkTime2));
        assertEquals(" обед 14:00-15:00\n", text(details, R.id.tv_mskWorkTime3));
        assertEquals("92,6000", text(details, R.id.tv_row1col2));
        assertEquals("100,1000", text(details, R.id.tv_row2col2));
        // Clicking the header expands the services list, and the wait lets it reach a real height
        // before it is read.
        details.findViewById(R.id.ll_perechenUslugHeader).performClick();
        ViewGroup services = details.findViewById(R.id.ll_services);
        app.runUntil(() -> services.isShown() && services.getHeight() > 0);
        assertEquals(1, services.getChildCount());
        assertEquals("  - Пополнение карт", ((TextView) services.getChildAt(0)).getText().toString());

        tapMenu(R.id.menu_officeRoute);
        Intent route = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=55.747335,37.628646&daddr=55.75011,37.6243",
                ((Intent) route.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** An office with no euro rates and a lunch break on Saturdays only: empty euro cells, the break on Saturday's line. */
    @Test
    public void officeDetailsWithoutEuroRatesOrWeekdayLunch() throws Exception {
        openMap();
        // Position 0 is the nearest row, Офис «Китай-город».
        openOffice(0);

        View details = content().getView();
        app.runUntil(() -> text(details, R.id.tv_row1col2).length() > 0);
        assertEquals("92,4500", text(details, R.id.tv_row1col2));
        // The euro cell is empty rather than missing.
        assertEquals("", text(details, R.id.tv_row2col2));
        assertEquals(" пн-пт\n сб\n вс", text(details, R.id.tv_mskWorkTime1));
        // The lunch break appears only on the second of the three day lines, which is Saturday's.
        assertEquals("\n обед 13:00-13:45\n", text(details, R.id.tv_mskWorkTime3));
    }

    /** A photo opens the viewer at that photo with the pager's indicator; close returns to the details. */
    @Test
    public void photoOpensTheViewerAndCloses() throws Exception {
        openMap();
        openOffice(0);
        ViewGroup photos = content().getView().findViewById(R.id.ll_officePhotosList);
        // Waits until both photos exist and the second one's progress indicator is hidden, so its
        // image has loaded.
        app.runUntil(() -> photos.getChildCount() == 2 && !photos.getChildAt(1).findViewById(R.id.iv_progress).isShown());
        assertTrue(((ImageView) photos.getChildAt(1).findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);

        // The viewer must open at the tapped photo, index 1.
        photos.getChildAt(1).performClick();
        // The viewer dialog is found by its close text.
        app.runUntil(() -> dialogWith("Закрыть") != null);
        View viewer = dialogWith("Закрыть").getWindow().getDecorView();
        assertEquals(1, ((ViewPager) viewer.findViewById(MapResources.id.vp_imagePager)).getCurrentItem());
        assertTrue(viewer.findViewById(MapResources.id.cp_imagePagerIndicator).isShown());
        viewer.findViewById(MapResources.id.tv_fragmentDialogClose).performClick();
        app.runUntil(() -> dialogWith("Закрыть") == null);
        assertTrue(photos.isShown());
    }

    /** A tap on the mini-map folds the info down to its header under a taller map; the header unfolds it. */
    @Test
    public void detailsSheetFoldsAndUnfolds() throws Exception {
        openMap();
        openOffice(0);
        View details = content().getView();
        View info = details.findViewById(R.id.mel_infoExpandable);
        View header = details.findViewById(R.id.ll_geoPointHeader);
        int unfolded = info.getHeight();

        // The touch at (10, 10) lands at the top of the sheet, where the mini-map sits.
        touch(details, 10, 10);
        app.runUntil(() -> info.getHeight() == header.getHeight());
        // When folded, the map takes all of the sheet's height except the header's.
        assertEquals(details.getHeight() - header.getHeight(), details.findViewById(R.id.fl_mapLayout).getHeight());
        header.performClick();
        // Unfolding must bring the info back to the height measured before the fold.
        app.runUntil(() -> info.getHeight() == unfolded);
    }

    /** With the working-only filter saved, statuses last updated eleven minutes ago bring the warning dialog; OK closes it. */
    @Test
    public void staleStatusesShowTheWarningDialog() throws Exception {
        openMap();
        tapOk(staleStatusWarning());
    }

    /** Turned while the warning is open, the dashboard shows it again, and OK still closes it. */
    @Test
    public void theWarningStillClosesAfterATurn() throws Exception {
        openMap();
        staleStatusWarning();
        turn();
        app.runUntil(() -> dialogWith(WARNING) != null);
        tapOk(dialogWith(WARNING));
    }

    /**
     * The warning dialog is found by this text throughout the tests.
     */
    private static final String WARNING = "Актуальная информация о работе банкоматов и офисов отсутствует";

    /** Saves the working-only filter, puts the statuses eleven minutes out of date and taps the offices toggle: the warning. */
    private Dialog staleStatusWarning() throws Exception {
        // Waits until both status update times are recent, meaning the initial statuses have
        // loaded. The extra half second lets the dashboard settle.
        app.runUntil(() -> DateFormats.isRecent(MainPrefs.getAtmStatusUpdateTime(context)) && DateFormats.isRecent(MainPrefs.getOfficeStatusUpdateTime(context)));
        runFor(500);
        // Starts from the default settings and changes two options before saving them.
        GeoPointStore.GeoPointSettings workingOnly = new GeoPointStore.GeoPointSettings();
        workingOnly.option2 = false;
        workingOnly.option5 = true;
        GeoPointStore.saveOptions(context, workingOnly);
        // away from the app and back
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // A pause and resume make the dashboard read the saved options. It then shows four points.
        device.callActivityOnPause(dashboard);
        device.callActivityOnResume(dashboard);
        app.runUntil(() -> list().getAdapter().getItemCount() == 4);

        // 11 * 60000 ms is 660000 ms, so the ATM time is set eleven minutes before now; the office
        // time on the next line gets the same value.
        MainPrefs.setAtmStatusUpdateTime(context, System.currentTimeMillis() - 11 * 60000);
        MainPrefs.setOfficeStatusUpdateTime(context, System.currentTimeMillis() - 11 * 60000);
        // The toggle makes the dashboard apply its filter again, and with the statuses now out of
        // date the warning opens.
        dashboard.findViewById(MapResources.id.tb_officeFilter).performClick();
        app.runUntil(() -> dialogWith(WARNING) != null);
        return dialogWith(WARNING);
    }

    /**
     * Clicks the first view in the dialog that reads "OK". The wait afterwards checks for the
     * WARNING text, whichever dialog was passed in.
     */
    private void tapOk(Dialog dialog) throws Exception {
        ArrayList<View> ok = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        app.runUntil(() -> dialogWith(WARNING) == null);
    }

    /** Statuses gone out of date leave every row on the screen, the last (an ATM that stays) included, when the list next refreshes its rows. */
    @Test
    public void outOfDateStatusesLeaveEveryRow() throws Exception {
        // near the all-day office: that office, Китай-город's, and the ATM at Ильинка 4 fill the screen
        openMap(55.7439, 37.6301, 0, "Круглосуточный офис");
        // Waits until the third row's status icon shows, so the later assertion starts from a
        // visible status.
        app.runUntil(() -> rows().size() == 3 && statusShown(2));

        MainPrefs.setAtmStatusUpdateTime(context, System.currentTimeMillis() - 11 * 60000);
        MainPrefs.setOfficeStatusUpdateTime(context, System.currentTimeMillis() - 11 * 60000);
        // The toggle refreshes the rows. After it, two rows remain and none of them may show a
        // status icon.
        dashboard.findViewById(MapResources.id.tb_officeFilter).performClick();
        app.runUntil(() -> rows().size() == 2);
        for (int i = 0; i < rows().size(); i++) assertFalse(statusShown(i));
    }

    /**
     * Throws when the row at the position is not laid out.
     */
    private boolean statusShown(int position) {
        return row(position).findViewById(MapResources.id.iv_geoPointIndicator).isShown();
    }
}
