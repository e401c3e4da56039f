/*
 * Refreshes ATM and office statuses for every geo point in the database, either once on request or
 * every five minutes while watched. Intents carry an action code: 1 starts watching and counts
 * watchers, 2 releases one, 4 releases all, and 8 runs a single refresh on an AsyncTask. Each
 * refresh reads ids from DbGeoPoints and hands them to two presenters, which report back through
 * the GeoPointListView callbacks this service implements. Those callbacks store status timestamps
 * and mark each side ready. The finish broadcast goes out once both sides are ready; start, finish
 * and error broadcasts all use LocalBroadcastManager.
 */
package ru.raltenor.maps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.geopoints.GeoPointListInteractor;
import ru.raltenor.maps.ux.geopoints.GeoPointListPresenter;
import ru.raltenor.maps.ux.geopoints.GeoPointListView;
import ru.raltenor.maps.ux.geopoints.GeoPointsPresenter;
import ru.raltenor.maps.ux.geopoints.list.GeoPointType;
import ru.raltenor.util.Logger;

public class GeoPointStatusUpdateService extends Service implements ViewHost, GeoPointListView {
    private static final String logTag = GeoPointStatusUpdateService.class.getSimpleName();

    /**
     * Exists only while at least one watcher is registered; the timer thread is a daemon.
     */
    private Timer timer;
    /**
     * Counts startWatch calls not yet matched by stopWatch.
     */
    private int watchCount = 0;
    /**
     * Guards runUpdate so that timer and AsyncTask refreshes never overlap.
     */
    private final AtomicBoolean updating = new AtomicBoolean();
    private Handler handler;

    /**
     * Replaced on each refresh with the ids read from the table.
     */
    ArrayList<String> atmIds;
    ArrayList<String> officeIds;
    private GeoPointsPresenter atmWatcher;
    private GeoPointListPresenter officeWatcher;
    /**
     * Reset before each refresh and set by the presenter callbacks.
     */
    private boolean atmReady = false;
    private boolean officeReady = false;

    public static void startWatch(Context context) {
        Intent intent = new Intent(context, GeoPointStatusUpdateService.class);
        intent.putExtra("extra_service_action", 1);
        context.startService(intent);
    }

    public static void stopWatch(Context context) {
        Intent intent = new Intent(context, GeoPointStatusUpdateService.class);
        intent.putExtra("extra_service_action", 2);
        context.startService(intent);
    }

    public static void requestUpdate(Context context) {
        Intent intent = new Intent(context, GeoPointStatusUpdateService.class);
        intent.putExtra("extra_service_action", 8);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        return START_NOT_STICKY;
    }

    protected void handleAction(Intent intent) {
        // Unknown codes, including the default -1, are ignored.
        switch (intent.getIntExtra("extra_service_action", -1))
        {
            case 1: {
                startWatching();
                break;
            }
            case 2: {
                stopWatching(false);
                break;
            }
            case 4: {
                stopWatching(true);
                break;
            }
            case 8: {
                updateAsync();
                break;
            }
        }
    }

    private void updateAsync() {
        Logger.debug(logTag, "Start update: " + watchCount);

        // A raw AsyncTask whose doInBackground just forwards to runUpdate off the main thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return updateInBackground((Void[])params);
            }

            protected Void updateInBackground(Void... params) {
                runUpdate();
                return null;
            }
        };
        task.execute(new Void[0]);
    }

    private void startWatching() {
        Logger.debug(logTag, "Start watch: " + watchCount);
        watchCount++;
        // Extra startWatch calls only raise the count; a single timer serves all of them.
        if(timer == null) {
            timer = new Timer(true);
            long intervalTimeOut = 300000;
            // The older of the two status timestamps sets the first run. Example: if it is 2
            // minutes old, the delay is 3 minutes; a timestamp more than 5 minutes old gives a
            // delay of 0.
            long lastUpdateTime = Math.min(MainPrefs.getOfficeStatusUpdateTime(getContext()), MainPrefs.getAtmStatusUpdateTime(getContext()));
            long delay = Math.max(0, (lastUpdateTime + intervalTimeOut) - System.currentTimeMillis());
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runUpdate();
                }
            };
            // After the first run, the timer repeats every 300000 ms, which is five minutes.
            timer.schedule(task, delay, intervalTimeOut);
            Logger.debug(logTag, "Create timer: " + timer);
        }
    }

    private void runUpdate() {
        // A refresh requested while another is in progress is dropped, not queued.
        if (updating.compareAndSet(false, true)) {
            try {
                performUpdate();
            } finally {
                updating.set(false);
            }
        }
    }

    private void stopWatching(boolean forceAny) {
        Logger.debug(logTag, "Stop watch: " + watchCount + " force: " + forceAny + " timer: " + timer);
        // forceAny zeroes the count; otherwise the count drops by one and never goes below 0.
        if (forceAny) {
            watchCount = 0;
        } else if(watchCount > 0) {
            watchCount--;
        }

        // The service stops itself only when no watchers remain and a timer was running.
        if (watchCount == 0 && timer != null) {
            Logger.debug(logTag, "Destroy timer: " + timer);
            timer.cancel();
            timer = null;
            stopSelf();
        }
    }

    private void performUpdate() {
        Logger.debug(logTag, "Update geo point status");
        sendStartBroadcast();
        Uri uri = DbGeoPoints.getEntityUri(GeoPoint.class);
        // Queries all GeoPoint rows through the parent provider's generic handling, since the bare
        // entity URI matches none of DbGeoPoints' custom codes.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        try {
            // With no rows nothing loads, so this refresh sends only the start broadcast.
            if (cursor.moveToFirst()) {
                atmIds = new ArrayList<>();
                officeIds = new ArrayList<>();
                if(cursor != null && cursor.moveToFirst()) {
                    int typeColumn = cursor.getColumnIndex("geoPointType");
                    int atmIdColumn = cursor.getColumnIndex("atm_id");
                    int officeIdColumn = cursor.getColumnIndex("office_id");
                    do {
                        String geoPointType = cursor.getString(typeColumn);
                        // Types are compared case-insensitively against the enum names; rows of
                        // any other type are skipped.
                        if (GeoPointType.ATM.name().equalsIgnoreCase(geoPointType)) {
                            String atmId = cursor.getString(atmIdColumn);
                            atmIds.add(atmId);
                        } else if (GeoPointType.OFFICE.name().equalsIgnoreCase(geoPointType)) {
                            String officeId = cursor.getString(officeIdColumn);
                            officeIds.add(officeId);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The flags are reset before the loads so that the callbacks for this round decide
                // when to finish.
                atmReady = false;
                officeReady = false;
                loadAtmStatuses(atmIds);
                loadOfficeStatuses(officeIds);
                // Covers presenters that answered before this point; otherwise the callbacks send
                // the finish broadcast.
                sendFinishIfReady();
            }

        } catch (Exception e) {
            // Any exception is reported and swallowed, so the timer keeps running.
            Logger.reportException(e);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }



    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The presenters are resumed for the service's lifetime and paused in onDestroy.
        getAtmWatcher().resume();
        getOfficeWatcher().resume();
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }

        getAtmWatcher().pause();
        getOfficeWatcher().pause();

        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /** загрузка банкоматов */
    private void loadAtmStatuses(ArrayList<String> geoPointIds) {
       getAtmWatcher().loadGeoPoints(geoPointIds);
    }


    public GeoPointsPresenter getAtmWatcher() {
        // A destroyed presenter is replaced with a new one that uses this service as its view.
        if(atmWatcher == null || atmWatcher.isDestroyed()) {
            atmWatcher = new GeoPointsPresenter(new GeoPointListInteractor(this), this);
        }
        return atmWatcher;
    }


    private void loadOfficeStatuses(ArrayList<String> geoPointIds) {
        getOfficeWatcher().loadPoints(geoPointIds);
    }

    public GeoPointListPresenter getOfficeWatcher() {
        if(officeWatcher == null || officeWatcher.isDestroyed()) {
            officeWatcher = new GeoPointListPresenter(new GeoPointListInteractor(this), this);
        }
        return officeWatcher;
    }


    @Override
    public void setSelectedGeoPoint(GeoPoint geoPoint) {
        // This callback records the office status time and then marks the office side ready.
        MainPrefs.setOfficeStatusUpdateTime(getContext(), System.currentTimeMillis());
        awaitOfficeData();
    }

    @Override
    public void post(Runnable runnable) {
        // Posts to the main looper, so presenter work runs on the main thread whatever thread
        // calls post.
        getHandler().post(runnable);
    }

    @Override
    public void showGeoPoint(GeoPoint geoPoint) {
        // This callback records the ATM status time and then marks the ATM side ready.
        MainPrefs.setAtmStatusUpdateTime(getContext(), System.currentTimeMillis());
        awaitAtmData();
    }

    @Override
    public void onError(ReasonException e) {
        Bundle bundle = new Bundle();
        // The error text travels in EXTRA_TEXT of the error broadcast.
        bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
        sendErrorBroadcast(bundle);
    }

    @Override
    public void saveState(Bundle outState) {
        // нет состояния
    }

    @Override
    public void restoreState(Bundle state) {
        // нет состояния
    }

    @Override
    public void onLoadStarted() {
        // nothing
    }

    @Override
    public void onLoadFinished() {
        // nothing
    }

    private Handler getHandler() {
        if(this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private Intent buildIntent(String action) {
        return buildIntentWithExtras(action, null);
    }

    private Intent buildIntentWithExtras(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if(extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private void sendFinishIfReady() {
        Logger.info(logTag, "onSendUpdateStatusFinish " + atmReady + " - "+ officeReady);
        if (atmReady && officeReady) {
            Intent intent = buildIntent("action_update_status_finish");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void sendStartBroadcast() {
        Intent intent = buildIntent("action_update_status_start");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void awaitAtmData() {
        int delaysCounter = 0;
        // Waits for a positive ATM timestamp, with at most 10 sleeps of 10 microseconds each, then
        // marks the ATM side ready whether or not one appeared; showGeoPoint has already stored
        // the current time.
        while (MainPrefs.getAtmStatusUpdateTime(getContext()) <= 0 && delaysCounter < 10) {
            try {
                TimeUnit.MICROSECONDS.sleep(10);
            } catch (InterruptedException e) {
                Logger.reportException(e);
            }
            delaysCounter++;
        }
        atmReady = true;
        sendFinishIfReady();
    }

    private void awaitOfficeData() {
        int delaysCounter = 0;
        // The same bounded wait for the office timestamp, which setSelectedGeoPoint stores just
        // before.
        while (MainPrefs.getOfficeStatusUpdateTime(getContext()) <= 0 && delaysCounter < 10) {
            try {
                TimeUnit.MICROSECONDS.sleep(10);
            } catch (InterruptedException e) {
                Logger.reportException(e);
            }
            delaysCounter++;
        }
        officeReady = true;
        sendFinishIfReady();
    }

    private void sendErrorBroadcast(Bundle bundle) {
        Intent intent = buildIntentWithExtras("action_update_status_error",  bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
