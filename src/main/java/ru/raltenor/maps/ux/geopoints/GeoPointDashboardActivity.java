/*
 * Activity that hosts the geopoint dashboard. On first creation it adds GeoPointsFragment, sets up
 * the action bar so that Up acts as Back, and clears GeoPointStore whenever its stored version int
 * is not 0. When location permission is denied, it reads a first-deny flag through PrefsHelper and
 * writes it back as false. Only when the flag read back is false does it schedule a snackbar one
 * second later, offering to open this app's details page in system settings. onStop cancels a
 * snackbar that has not yet been shown.
 */
package ru.raltenor.maps.ux.geopoints;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.permission.LocationActivity;
import ru.raltenor.maps.ui.CompatMenuInflater;
import ru.raltenor.util.Logger;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.prefs.PrefsHelper;
import ru.raltenor.prefs.PrefsStore;

public class GeoPointDashboardActivity extends LocationActivity {

    /**
     * Root container, set in onCreate. It anchors the snackbar and is the view the delayed
     * snackbar task is posted to.
     */
    FrameLayout rootFrame;

    /**
     * Runs one second after it is posted. It re-checks rootFrame and isFinishing because the
     * activity may be closing by then.
     */
    private Runnable permissionSnackbarTask = new Runnable() {
        @Override
        public void run() {
            if (null == rootFrame || isFinishing()) return;

            String message = getString(MapResources.string.location_permission_snackbar);
            String action = getString(MapResources.string.nastroyki);

            Snackbar.make(rootFrame, message, Snackbar.LENGTH_LONG)
                    .setAction(action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A "package:" URI with this app's package name makes
                            // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own settings
                            // page.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // If no activity can handle the intent, the exception is reported and
                            // the snackbar action simply does nothing.
                            try {
                                startActivityForResult(intent, 1);
                            } catch (ActivityNotFoundException e) {
                                Logger.reportException(e);
                            }
                        }
                    })
                    .show();
        }
    };

    public static void start(Context activity) {
        activity.startActivity(createIntent(activity));
    }

    public static Intent createIntent(Context from) {
        return new Intent(from, GeoPointDashboardActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the new screen in from the right, replacing the default transition.
        overridePendingTransition(MapResources.anim.slide_in_right, MapResources.anim.slide_out_left);

        setContentView(MapResources.layout.raltenor_maps_activity_geo_point_dashboard);
        rootFrame = (FrameLayout) findViewById(MapResources.id.fl_fragmentRoot);

        // Runs before the dashboard fragment is added, so later reads from GeoPointStore see the
        // cleared store.
        resetStoreIfOutdated();
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);

            getSupportActionBar().setTitle(MapResources.string.ofisy_i_bankomaty);
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(MapResources.id.fl_fragmentContent, GeoPointsFragment.newInstance());
            transaction.commit();
        }
    }

    /**
     * A missing key yields -1, so a store that has never been versioned is also cleared. Example:
     * a stored 0 leaves everything as is; no stored value gives -1, so the store is cleared and 0
     * is written. Clear is committed before the version is written, so the new version survives
     * the clear.
     */
    private void resetStoreIfOutdated() {
        PrefsStore store = GeoPointStore.getStore();
        if (0 != store.getInt(GeoPointDashboardActivity.this, "PREF_NAME_VERSION", -1)) {
            store.editor(GeoPointDashboardActivity.this).clear().commit();
            store.putInt(GeoPointDashboardActivity.this, "PREF_NAME_VERSION", 0);
        }
    }

    @Override
    protected void onPermissionDenied() {
        // true is passed as the default for key_first_location_deny. onPut shows the snackbar only
        // when the value it receives is false, and onEdit writes false with commit requested.
        PrefsHelper.readOptionsAsync(this,
                new String[]{"key_first_location_deny"},
                new Object[]{true},
                new PrefsHelper.OptionsListener() {
                    @Override
                    public void onPut(String key, Object value) {
                        if ("key_first_location_deny".equals(key) && !(boolean) value) {
                            showPermissionSnackbar();
                        }
                    }

                    @Override
                    public boolean shouldCommit() {
                        return true;
                    }

                    @Override
                    public void onEdit(SharedPreferences.Editor editor) {
                        editor.putBoolean("key_first_location_deny", false);
                    }
                });

    }

    /**
     * Delays the snackbar by 1000 ms; onStop cancels it if it has not run yet.
     */
    private void showPermissionSnackbar() {
        rootFrame.postDelayed(permissionSnackbarTask, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Keeps a pending snackbar from appearing after the activity is stopped.
        rootFrame.removeCallbacks(permissionSnackbarTask);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Below Honeycomb the platform inflater is replaced by CompatMenuInflater.
        MenuInflater menuInflater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getMenuInflater() : new CompatMenuInflater(this);

        menuInflater.inflate(MapResources.menu.legal_main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home (Up) button is handled as Back; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
