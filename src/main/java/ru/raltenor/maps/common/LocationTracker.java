/*
 * Tracks device location through the Google Play Services fused provider and forwards throttled
 * updates to a single listener. start keeps a weak reference to the activity and may show a
 * location-settings or Play Services error dialog. It then builds the location request, and the
 * API client if none exists. connect opens the client; onConnected subscribes and pushes the last
 * known location, and every fix passes through a five-second throttle. Dialog suppression lives in
 * static fields shared by all instances and in GeoPointStore timestamps. disconnect must be called
 * before stop, because stop drops the client reference and disconnect then does nothing.
 */
package ru.raltenor.maps.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.raltenor.maps.MapResources;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.util.Logger;

public class LocationTracker implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    private static final String TAG = LocationTracker.class.getSimpleName();
    /**
     * Null until start builds it and again after stop, which is why connect and disconnect check
     * it.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Only one receiver is kept; setListener replaces any previous one and stop clears it.
     */
    private LocationListener listener;
    /**
     * Shared by all trackers so that only one location-settings dialog is up at a time; it is set
     * after showing and cleared in the fragment's onDestroyView.
     */
    private static volatile Boolean dialogShown = false;
    /**
     * Simple class name of the activity that last got the Play Services error dialog; that class
     * is skipped until another class is shown the dialog.
     */
    private static String lastDialogActivity;
    /**
     * Weak so that holding the tracker does not keep the activity in memory.
     */
    private WeakReference<AppCompatActivity> activityRef;
    /**
     * Starts at the epoch so the first location passes the five-second throttle.
     */
    private Date lastUpdate = new Date(0);

    public LocationTracker() {
    }

    public LocationListener getListener() {
        return this.listener;
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public void start(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.checkLocationProviders();
        if (this.checkPlayServices()) {
            this.createLocationRequest();
            // Repeated start calls reuse the existing client; only after stop does the next start
            // build a new one.
            if (this.googleApiClient == null) {
                this.googleApiClient = (new com.google.android.gms.common.api.GoogleApiClient.Builder(activity))
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        }

    }

    public synchronized void connect() {
        if(this.googleApiClient != null) {
            this.googleApiClient.connect();
        }

    }

    public synchronized void disconnect() {
        if(this.googleApiClient != null) {
            this.googleApiClient.disconnect();
        }

    }

    /**
     * After this, connect and disconnect are no-ops until start builds a fresh client.
     */
    public void stop() {
        if (this.googleApiClient != null) {
            if (this.googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
            }

            this.googleApiClient.unregisterConnectionCallbacks(this);
            this.googleApiClient.unregisterConnectionFailedListener(this);
        }

        this.activityRef = null;
        this.listener = null;
        this.googleApiClient = null;
    }

    /**
     * Runs on every start that passes the Play Services check and replaces the request object; a
     * client that is already connected keeps the subscription made in onConnected with the old
     * object.
     */
    protected void createLocationRequest() {
        Logger.info(TAG, "createLocationRequest");
        this.locationRequest = new LocationRequest();
        // Updates every 10 s, never faster than 5 s.
        this.locationRequest.setInterval(10000L);
        this.locationRequest.setFastestInterval(5000L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Subscribes first, then forwards the last known location without a null check. Forwarding it
     * stamps lastUpdate, so a fix arriving within five seconds of connecting is dropped.
     */
    public void onConnected(Bundle connectionHint) {
        LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.locationRequest, this);
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
        this.notifyListener(lastLocation);
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectionFailed(ConnectionResult result) {
    }

    public void onLocationChanged(Location location) {
        this.notifyListener(location);
    }

    // Forwards at most one update per 5 seconds
    private void notifyListener(Location location) {
        Date now = new Date();
        // Requires strictly more than 5000 ms since the last forwarded fix: with the last one at 0
        // ms, a fix at 4000 ms is dropped and one at 5001 ms is forwarded. Dropped fixes are not
        // kept, and lastUpdate advances only when a listener exists.
        if(this.getListener() != null && now.getTime() - this.lastUpdate.getTime() > 5000L) {
            this.getListener().onLocationChanged(location);
            this.lastUpdate = now;
        }

    }

    /**
     * When Play Services are unusable, this returns false and may show the platform error dialog,
     * at most once per hour.
     */
    public boolean checkPlayServices() {
        if (this.isPlayServicesAvailable()) {
            return true;
        } else {
            Activity activity = this.activityRef != null?this.activityRef.get():null;
            // All four gates must pass: a live activity, at least an hour since the stored show
            // time, an activity that is not finishing, and a class name different from the last
            // one shown.
            if(activity != null && System.currentTimeMillis() - lastNotMapApiDialogTime(activity) >= DateUtils.HOUR_IN_MILLIS && !activity.isFinishing() && !activity.getClass().getSimpleName().equals(lastDialogActivity)) {
                GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, 9000).show();
                lastDialogActivity = activity.getClass().getSimpleName();
                this.saveNotMapApiDialogTime();
            }

            return false;
        }
    }

    public boolean isPlayServicesAvailable() {
        AppCompatActivity activity = this.activityRef == null?null:this.activityRef.get();
        // A missing or finishing activity counts as available, so start still builds the client.
        return activity == null || activity.isFinishing() || GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public void checkLocationProviders() {
        // Needs activityRef to hold a live activity; a cleared reference throws here.
        LocationManager locationManager = (LocationManager)this.activityRef.get().getSystemService(Context.LOCATION_SERVICE);
        // The settings dialog appears only when both the GPS and network providers are off.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.showNotGpsDialog();
        }

    }

    private void showNotGpsDialog() {
        if(dialogShown == null || !dialogShown) {
            // Waits 30 s past the stored time. If the checkbox stored now plus an hour at time T,
            // the dialog returns only at T + 3,630,000 ms, one hour and 30 seconds later.
            if(System.currentTimeMillis() - this.lastNotGpsDialogTime() >= 30000L) {
                LocationDialogFragment locationDialog = LocationDialogFragment.newInstance();
                locationDialog.show(this.activityRef.get().getSupportFragmentManager(), "LocationDialogFragment");
                dialogShown = true;
            }
        }

    }

    private long lastNotGpsDialogTime() {
        return GeoPointStore.getStore().getLongOrZero(this.activityRef.get(), "last_show_not_gps_dialog");
    }

    private long lastNotMapApiDialogTime(Activity activity) {
        return GeoPointStore.getStore().getLongOrZero(activity, "last_show_not_map_api_dialog");
    }

    /**
     * Stores a time one hour ahead, which pushes the 30 s check in showNotGpsDialog an hour
     * further out; a null activity stores nothing.
     */
    private static void setNotGpsDialogShown(Activity activity) {
        if(activity != null) {
            long time = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
            GeoPointStore.getStore().putLong(activity, "last_show_not_gps_dialog", time);
        }

    }

    private void saveNotMapApiDialogTime() {
        long time = System.currentTimeMillis();
        GeoPointStore.getStore().putLong(this.activityRef.get(), "last_show_not_map_api_dialog", time);
    }

    /**
     * Dialog telling the user that location is off. Both buttons dismiss it, the agree button also
     * opens the system location settings, and the later checkbox postpones the next showing.
     */
    public static class LocationDialogFragment extends DialogFragment implements View.OnClickListener {
        private Button closeButton;
        private Button agreeButton;
        private CheckBox laterCheckBox;

        public LocationDialogFragment() {
        }

        public static LocationDialogFragment newInstance() {
            LocationDialogFragment f = new LocationDialogFragment();
            // Theme 0 keeps the default.
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            return f;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Must be requested before content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(MapResources.layout.raltenor_maps_fragment_dialog_location, container);
        }

        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.laterCheckBox = (CheckBox)view.findViewById(MapResources.id.cb_later);
            this.closeButton = (Button)view.findViewById(MapResources.id.bt_close);
            this.agreeButton = (Button)view.findViewById(MapResources.id.bt_agree);
            this.closeButton.setOnClickListener(this);
            this.agreeButton.setOnClickListener(this);
        }

        public void onClick(View v) {
            // Clicks after detach, or while the activity is finishing, are ignored: the dialog is
            // not dismissed and settings are not opened.
            if(this.isAdded()) {
                Activity activity = this.getActivity();
                if(activity != null && !activity.isFinishing()) {
                    int id = v.getId();
                    if(id != MapResources.id.bt_close) {
                        if(id == MapResources.id.bt_agree) {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(settingsIntent);
                        }
                    }

                    this.dismissAllowingStateLoss();
                }
            }
        }

        public void onDestroyView() {
            // Clearing the shared flag on view teardown covers every way the dialog closes, so the
            // next provider check can show it again.
            LocationTracker.dialogShown = false;
            // Only a ticked checkbox writes the postponement; a plain close leaves the stored time
            // untouched.
            if(this.laterCheckBox != null && this.laterCheckBox.isChecked()) {
                LocationTracker.setNotGpsDialogShown(this.getActivity());
            }

            super.onDestroyView();
        }
    }
}
