/*
 * Keeps the distanceFromMe column of geo points in step with the device position. Callers queue a
 * Location through enqueueUpdate, and onHandleIntent runs updateLocation on the IntentService
 * worker thread. updateLocation throttles by time and by distance, using the last reorder time and
 * the last location JSON in MainPrefs. It then asks DbGeoPoints to recompute distances through a
 * batch update. Forced updates skip both checks.
 */
package ru.raltenor.maps.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;

public class GeoPointOrderUpdateService extends IntentService {
    protected   static  String      logTag = GeoPointOrderUpdateService.class.getSimpleName();
    protected   ContentResolver contentResolver;

    public static void startUpdate(Context context, Location location) {
        enqueueUpdate(context, location, false);
    }

    public static void enqueueUpdate(Context context, Location location, boolean force) {
        // A null location is dropped without starting the service.
        if(location != null) {
            Intent intent = new Intent(context, GeoPointOrderUpdateService.class);
            intent.putExtra("location", location);
            intent.putExtra("force", force);
            context.startService(intent);
        }
    }

    public static void startUpdateFromLastLocation(Context context) {
        String lastLocation = MainPrefs.getLastLocation(context);
        Logger.debug(logTag, "updateLastLocation: " + lastLocation);
        if(!TextUtils.isEmpty(lastLocation)) {
            // The stored location is the Gson JSON of a two-element double array written by
            // updateLocation. Stripping the first and last characters of "[55.75,37.62]" leaves
            // "55.75,37.62", which splits into latitude and longitude.
            String[] split = lastLocation.substring(1, lastLocation.length()-1).split(",");
            if(split.length == 2) {
                // The provider name is empty because only the coordinates are used.
                Location location = new Location("");
                location.setLatitude(Double.parseDouble(split[0]));
                location.setLongitude(Double.parseDouble(split[1]));

                // Forced so the restored position is applied even if a reorder ran within the last
                // 5 seconds.
                enqueueUpdate(context, location, true);
            }
        }
    }

    public GeoPointOrderUpdateService() {
        super(logTag);
        // Intents lost when the process dies are not redelivered.
        setRedelivery(false);
    }

    protected void setRedelivery(boolean enabled) {
        setIntentRedelivery(enabled);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentResolver = getContentResolver();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.hasExtra("location")) {
            updateLocation((Location)intent.getExtras().get("location"), intent.getBooleanExtra("force", false));
        }
    }

/**
 * В методе updateLocation происходит обновление значений текущей локации и изменение последней времени обновления
 * */

    private void updateLocation(Location location, boolean force) {
        if(location == null) return;
        long currentTimeMillis = System.currentTimeMillis();
        long lastReorderTime = MainPrefs.getLastReorderTime(getBaseContext());
        // Example: a reorder 3000 ms ago is not due; one 5000 ms or more ago is.
        boolean reorderDue = (currentTimeMillis - lastReorderTime) >= 5000;
        if(force || reorderDue) {
            // The reorder time is stored as soon as the time check passes, even if the position
            // turns out to be unchanged below.
            MainPrefs.setLastReorderTime(getBaseContext(), currentTimeMillis);
            Gson gson = GsonUtils.getGson();
            String lastLocation = MainPrefs.getLastLocation(getBaseContext());
            String currentLocation = gson.toJson(new double[] {location.getLatitude(), location.getLongitude()});

            int meters;
            if (force || TextUtils.isEmpty(lastLocation)) {
                // Integer.MAX_VALUE guarantees that the 50 meter check below passes.
                meters = Integer.MAX_VALUE;
            } else {
                meters = computeDistance(new float[1], gson, lastLocation, currentLocation);
            }
            // Moves under 50 meters leave both the stored location and the distances untouched.
            boolean positionChanged = meters >= 50;
            if(positionChanged) {
                MainPrefs.setLastLocationGeoLatLong(getBaseContext(), currentLocation);
                Uri uri = DbGeoPoints.getEntityUri(GeoPoint.class).buildUpon().appendPath("PATH_UPDATE_DISTANCE_FROM_ME").build();
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                builder.withValue("latitude", location.getLatitude());
                builder.withValue("longitude", location.getLongitude());
                ops.add(builder.build());
                try {
                    ContentProviderResult[] results = getContentResolver().applyBatch(DbGeoPoints.authority, ops);
                    // DbGeoPoints returns 0 when the table is empty; clearing the last location
                    // then makes the next call treat the position as new.
                    if(results == null || results.length == 0 || results[0].count == 0) {
                        MainPrefs.clearLastLocation(getBaseContext());
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_update_location"));
                } catch (Exception exception) {
                    Logger.error(logTag, Logger.getStackTraceText(exception));
                    // The same reset on failure means the distance check cannot block the next
                    // update.
                    MainPrefs.clearLastLocation(getBaseContext());
                    Logger.debug(logTag, "updateLastLocation finished");
                }
            }
        }
    }

    /**
     * floats is the output array that Location.distanceBetween writes meters into; only its first
     * element is read.
     */
    private int computeDistance(float[] floats, Gson gson, String lastLocation, String currentLocation) {
        int result;
        if (TextUtils.isEmpty(lastLocation) || TextUtils.isEmpty(currentLocation)) {
            result = Integer.MAX_VALUE;
        } else if (lastLocation.equals(currentLocation)) {
            result = 0;
        } else {
            double[] lastLoc = gson.fromJson(lastLocation, double[].class);
            double[] currentLoc = gson.fromJson(currentLocation, double[].class);
            Location.distanceBetween(lastLoc[0], lastLoc[1], currentLoc[0], currentLoc[1], floats);
            // The cast truncates meters: 49.9 becomes 49 and stays below the threshold.
            result = (int)floats[0];
        }
        return result;
    }
}
