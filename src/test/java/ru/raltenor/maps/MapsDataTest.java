/*
 * Runs the maps part's data work end to end: AppDriver drives the started services and the main
 * looper, and the tests reach the maps through the main screen's Map item after logging in.
 * Results are read back from the content provider's GeoPoint table with raw SQL selections, and
 * from MainPrefs for update and reorder times. Each test gets a new driver whose constructor
 * empties the shared request queue, and tearDown destroys the services it ran.
 */
package ru.raltenor.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.raltenor.TestHost;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.core.CoreConfig;
import ru.raltenor.format.DateFormats;
import ru.raltenor.maps.prefs.InitVersionPrefs;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.GeoPointInitializationService;
import ru.raltenor.maps.services.GeoPointOrderUpdateService;
import ru.raltenor.maps.services.GeoPointSettings;
import ru.raltenor.maps.services.LegalRemoteService;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.geopoints.GeoPointDashboardActivity;
import ru.raltenor.maps.ux.geopoints.GeoPointsFragment;
import ru.raltenor.maps.ux.geopoints.list.GeoPointListFragment;
import ru.raltenor.transport.R;

/**
 * The maps part's data jobs through the app as it joins itself: the main screen's Map item, the
 * first-run fill, the sync and the statuses from the bank stand-in's Info API, and the distances.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsDataTest {
    /**
     * Created anew in setUp for every test.
     */
    private AppDriver app;

    /**
     * Null until the first openDashboard. JUnit makes a new instance per test, so each test logs
     * in once and later calls only click the Map item again.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.finish();
    }

    /** The Map item of the main screen, as ivanov. */
    private GeoPointDashboardActivity openDashboard() throws Exception {
        if (main == null) {
            main = app.start(MainActivity.class, null);
            TestHost.typeLogin(main, "ivanov", "Card2024");
            // The Map item only exists once the login has gone through.
            TestHost.waitUntil(() -> main.findViewById(R.id.menuMap) != null);
        }
        main.findViewById(R.id.menuMap).performClick();
        // The click must have started the dashboard, which app.start then builds from that same
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GeoPointDashboardActivity.class.getName(), intent.getComponent().getClassName());
        return app.start(GeoPointDashboardActivity.class, intent);
    }

    private static Fragment content(FragmentActivity activity) {
        // Whatever fragment currently fills the dashboard's main content frame.
        return activity.getSupportFragmentManager().findFragmentById(MapResources.id.fl_mainContent);
    }

    private static int count(String selection) {
        // The selection is a raw SQL where clause, null counts every row, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbGeoPoints.getEntityUri(GeoPoint.class), null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, on the GPS provider.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String nearest() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbGeoPoints.getEntityUri(GeoPoint.class), new String[]{"_id"}, null, null, "distanceFromMe")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Whether a thread is running code of the class. */
    private static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Exact class names only, so frames of the class's nested or anonymous classes,
                // named with a '$', don't count.
                if (frame.getClassName().equals(type.getName())) return true;
            }
        }
        return false;
    }

    /** Answers the dashboard's location permission request, as Android does: paused while it asks, then resumed. */
    private void answerLocationRequest(GeoPointDashboardActivity dashboard, String[] permissions, int[] results) throws Exception {
        // Waits until the dashboard has asked, then answers with that request's code.
        app.runUntil(() -> shadowOf(dashboard).getLastRequestedPermission() != null);
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Paused before the result and resumed after it, the order Android uses.
        device.callActivityOnPause(dashboard);
        dashboard.onRequestPermissionsResult(shadowOf(dashboard).getLastRequestedPermission().requestCode, permissions, results);
        device.callActivityOnResume(dashboard);
    }

    private void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Keeps the services and the main looper running for that much wall-clock time.
        app.runUntil(() -> System.currentTimeMillis() > end);
    }

    /** The main screen's Map item opens the dashboard with the Info API's base URL the app hands in. */
    @Test
    public void theMapItemOpensTheDashboardWithThePoints() throws Exception {
        GeoPointDashboardActivity dashboard = openDashboard();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(MapResources.id.fl_fragmentContent) instanceof GeoPointsFragment);
        // The base URL must be exactly what CoreConfig.bankUrl builds for the app.
        assertEquals(CoreConfig.bankUrl("https://bank.example/clbMobile/REST"), GeoPointSettings.baseUrl);
    }

    /** The first start fills the points from the bundled file, showing its progress, then the list, and its worker ends; the next start skips it. */
    @Test
    public void firstStartFillsThePointsOnceThenShowsTheContent() throws Exception {
        GeoPointDashboardActivity dashboard = openDashboard();
        TextView info = dashboard.findViewById(MapResources.id.tv_initInfo);
        app.runUntil(() -> content(dashboard) instanceof GeoPointListFragment);
        // The progress text is read once the list has replaced it, so it holds its last value.
        assertEquals("Загрузка офисов и банкоматов: 1 из 1", info.getText().toString());
        // The bundled file holds nine points.
        assertEquals(9, count(null));
        // Checks by stack frames that the initialization worker's thread has ended.
        app.runUntil(() -> !running(GeoPointInitializationService.class));

        // The second open goes straight to the list, with no new fill.
        assertTrue(content(openDashboard()) instanceof GeoPointListFragment);
    }

    /** The list asks the bank for what changed since the bundled update time: changed points are rewritten, deleted ones go. */
    @Test
    public void syncAppliesTheBanksChangesSinceTheLastUpdate() throws Exception {
        openDashboard();
        // Waits until the stored update time has moved off both the empty value and the one given
        // here.
        app.runUntil(() -> !Arrays.asList("", "2026-12-01T00:00:00+0300").contains(MainPrefs.getGeoPointsUpdateTime(RuntimeEnvironment.getApplication())));
        // Nine bundled points minus the two deleted below leaves seven.
        assertEquals(7, count(null));
        assertEquals(1, count("atm_id = 103 AND workScheduler = 'круглосуточно'"));
        assertEquals(1, count("office_id = 202 AND description = 'Обслуживание физических и юридических лиц'"));
        assertEquals(0, count("atm_id = 105 OR office_id = 204"));
    }

    /** The provider refuses a URI that names none of its tables, such as a row's URI that insert hands back. */
    @Test(expected = IllegalArgumentException.class)
    public void theProviderRefusesAUriOfNoTable() {
        // A row URI is the table URI with an id appended, which matches none of the provider's
        // tables.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbGeoPoints.getEntityUri(GeoPoint.class).buildUpon().appendPath("1").build(), null, null, null, null);
    }

    /** The request service asks Android to deliver its intent again should its process die before the request is done. */
    @Test
    public void theRequestServiceHasItsIntentsRedelivered() {
        LegalRemoteService service = Robolectric.buildService(LegalRemoteService.class).create().get();
        // Calls onDestroy directly, since the controller only created the service.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(new Intent(), 0, 1));
        service.onDestroy();
    }

    /** The status service stores the ATMs' and offices' states and their times, between its start and finish broadcasts. */
    @Test
    public void statusesAreStoredWithTheirTimesAndAnnounced() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_update_status_start");
        filter.addAction("action_update_status_finish");
        // Registered before the dashboard opens, so the start broadcast can't be missed; actions
        // are recorded in arrival order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        openDashboard();
        app.runUntil(() -> broadcasts.contains("action_update_status_finish"));
        assertEquals("action_update_status_start", broadcasts.get(0));
        // The stored notes and work times are texts starting with "[{".
        assertEquals(1, count("atm_id = 101 AND alive = '1' AND notesInfo LIKE '[{%'"));
        assertEquals(1, count("office_id = 201 AND officeStatus = 0 AND officeCloseInTime = 95 AND officeStatusWorkTime LIKE '[{%'"));
        // Recent, as FormatsTest pins it: within ten minutes of now.
        assertTrue(DateFormats.isRecent(MainPrefs.getAtmStatusUpdateTime(RuntimeEnvironment.getApplication())));
        assertTrue(DateFormats.isRecent(MainPrefs.getOfficeStatusUpdateTime(RuntimeEnvironment.getApplication())));
    }

    /**
     * A fix from Android's LocationManager, through the Play services stand-in, reorders the
     * points by distance, also when a listener of the dashboard's fixes leaves on its first.
     */
    @Test
    public void aLocationFixUpdatesEachPointsDistance() throws Exception {
        // Permission and an enabled GPS provider come first, so the dashboard can track location
        // from its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GeoPointDashboardActivity dashboard = openDashboard();
        // no fix yet: the list orders from the default location, office 201's
        app.runUntil(() -> "0_201".equals(nearest()) && count("distanceFromMe > 0") > 0);
        dashboard.addLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Removes itself inside its own callback, so the listener list changes during
                // delivery.
                dashboard.removeLocationListener(this);
            }
        });
        // the tracker passes one fix in 5 s
        Thread.sleep(5100);
        // A location near ATM 104, which then comes first.
        shadowOf(locations).simulateLocation(at(55.744210, 37.625490));
        app.runUntil(() -> "104_0".equals(nearest()));
    }

    /** A location request that Android cuts short (empty arrays) counts as denied: the next denial brings the settings snackbar. */
    @Test
    public void anInterruptedLocationRequestCountsAsDenied() throws Exception {
        // An empty answer stands for a request Android interrupted, and the second open asks
        // again.
        answerLocationRequest(openDashboard(), new String[0], new int[0]);
        GeoPointDashboardActivity dashboard = openDashboard();
        answerLocationRequest(dashboard, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        String snackbar = RuntimeEnvironment.getApplication().getString(MapResources.string.location_permission_snackbar);
        ArrayList<View> found = new ArrayList<>();
        app.runUntil(() -> {
            // findViewsWithText adds to found, so the loop ends at the first poll that sees the
            // snackbar text.
            dashboard.getWindow().getDecorView().findViewsWithText(found, snackbar, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }

    /** Unforced fixes within 5 s of the last reorder, or under 50 m from the last location, change nothing. */
    @Test
    public void fixesUnder5sOr50mApartAreSkippedUnlessForced() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fills the points without the dashboard, then waits until the prefs say no fill is
        // needed.
        GeoPointInitializationService.start(context);
        app.runUntil(() -> !InitVersionPrefs.isInitRequired(context));
        GeoPointOrderUpdateService.startUpdate(context, at(55.744210, 37.625490));
        // The first update reorders the points and records its time.
        app.runUntil(() -> "104_0".equals(nearest()) && MainPrefs.getLastReorderTime(context) > 0);
        // About 400 m from the last location, but within 5 s of the reorder, so the time rule
        // alone skips it.
        GeoPointOrderUpdateService.startUpdate(context, at(55.747335, 37.628646));
        runFor(500);
        // The 500 ms run left the order unchanged.
        assertEquals("104_0", nearest());
        // The forced flag bypasses both rules, so office 201 comes first.
        GeoPointOrderUpdateService.enqueueUpdate(context, at(55.747335, 37.628646), true);
        app.runUntil(() -> "0_201".equals(nearest()));
        // Clearing the reorder time takes the time rule out of play; the wait confirms the cleared
        // value reads 0.
        MainPrefs.clearLastReorderTime(context);
        app.runUntil(() -> MainPrefs.getLastReorderTime(context) == 0);
        // 0.0003 degrees of latitude further north, about 33 m at roughly 111 km per degree, so
        // under 50 m and skipped by distance.
        GeoPointOrderUpdateService.startUpdate(context, at(55.747635, 37.628646));
        runFor(500);
        // Had the update been applied, office 201's distance would be above zero.
        assertEquals(0, count("office_id = 201 AND distanceFromMe > 0"));
    }
}
