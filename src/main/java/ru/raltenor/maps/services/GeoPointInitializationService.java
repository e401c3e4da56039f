/*
 * Fills the geo point database from JSON bundled as raw resources, then triggers status and
 * distance refreshes. start sends action 1, and handleAction checks InitVersionPrefs: it either
 * runs loadRawData on a new thread or reports completion at once. Progress, completion and errors
 * go out as local broadcasts on ACTION_GEO_POINT_INIT_BROADCAST, each under its own extra. The
 * running flag keeps a second start from launching a parallel load, and the service stops itself
 * when the work ends, whether it succeeds or fails.
 */
package ru.raltenor.maps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.prefs.InitVersionPrefs;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.handlers.geopoints.GeoPointSynchronizer;
import ru.raltenor.maps.services.responses.geopoints.ObjectsResponse;
import ru.raltenor.util.ExecutionTimer;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;

/**
 * Сервис инициализации географических точек в базе данных
 */
public class GeoPointInitializationService extends Service {

    private static final String logTag = GeoPointInitializationService.class.getSimpleName();
    /**
     * Set on the calling thread and cleared on the worker thread when the load finishes.
     */
    private boolean running = false;
    /**
     * Checked before loading and again before each resource file.
     */
    private boolean cancelled = false;
    private Gson jsonParser;

    /**
     * Функция запуска в любом нужном месте
     */

    public static void start(Context context) {
        Intent intent = new Intent(context, GeoPointInitializationService.class);
        intent.putExtra("EXTRA_SERVICE_ACTION", 1);
        context.startService(intent);
    }

    public GeoPointInitializationService() {
        jsonParser = GsonUtils.getGson();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // обработка полученного события
        if(intent != null) {
            handleAction(intent);
        }
        // With START_NOT_STICKY the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    protected void handleAction(Intent intent) {
        // Only action 1 is handled; other values, including the default -1, do nothing.
        int nAction = intent.getIntExtra("EXTRA_SERVICE_ACTION", -1);
        switch (nAction)
        {
            case 1:
            {
                // Проба на необходимость инициализации
                if (InitVersionPrefs.isInitRequired(this)) {
                    // A start that arrives while a load runs is ignored; the running load
                    // broadcasts its own result.
                    if(!running) {
                        startInitialization();
                    }
                } else {
                    // нет данных для инициализации мы окончили
                    sendInitComplete();
                    stopSelf();
                }
                break;
            }
        }
    }

    private void sendInitComplete() {
        // Stores 6 as the init service version before telling listeners that init is complete.
        InitVersionPrefs.setInitServiceVersion(getBaseContext(), 6);
        Intent intent = new Intent("ACTION_GEO_POINT_INIT_BROADCAST");
        intent.putExtra("EXTRA_INIT_COMPLETE", true);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    private void sendMessage(String text) {
        Logger.info(logTag, text);
        Intent intent = new Intent("ACTION_GEO_POINT_INIT_BROADCAST");
        intent.putExtra("EXTRA_MESSAGE", text);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    private void sendError(String error)
    {
        Logger.info(logTag, error);
        Intent intent = new Intent("ACTION_GEO_POINT_INIT_BROADCAST");
        intent.putExtra("EXTRA_ERROR", error);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    // Процедура инициализации данных
    private void startInitialization() {
        running = true;
        // Тяжеловесная инициализация данных
        Thread t = new Thread(() -> {
            try {
                loadRawData();
                sendInitComplete();
            } catch (IOException exception) {
                Logger.errorWithThrowable(logTag, "Problem while initialization geo points", exception);
                // Listeners receive the IOException message, which loadRawData sets to a localized
                // init error text.
                sendError(exception.getMessage());
            } finally {
                running = false;
                stopSelf();
            }
        });
        t.start();
    }

    // загрузить и сохранить сырые данные
    private void loadRawData() throws IOException {
        if (cancelled) {
            // игнорируем дальше
            return;
        }
        try {
            // Resource ids are parsed in order, and the progress message numbers them from 1, so
            // with this single file it reads as 1 of 1.
            int[] files = new int[] {
                    MapResources.raw.objects_banks_all
            };

            GeoPointSynchronizer synchronizer = new GeoPointSynchronizer();
            synchronizer.setContext(this);
            synchronizer.setSilent(true);
            synchronizer.deleteAll();

            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    break;
                }
                sendMessage(getString(MapResources.string.inicializaciya_ofisov_i_bankomatov_x_is_x, i + 1, files.length));
                InputStream stream = getResources().openRawResource(files[i]);
                try {
                    InputStreamReader reader = new InputStreamReader(stream);
                    ExecutionTimer t = new ExecutionTimer("Read RAW JSON " + i, true);
                    // Gson reads the stream straight into ObjectsResponse, and the synchronizer
                    // receives the parsed result.
                    ObjectsResponse response = jsonParser.fromJson(reader, ObjectsResponse.class);
                    t.logElapsed();
                    synchronizer.setResult(response);

                    // The update time from the file is saved only when the response has a
                    // non-empty one.
                    if (response != null && !TextUtils.isEmpty(response.updateTime)) {
                        MainPrefs.setGeoPointsUpdateTime(getBaseContext(), response.updateTime);
                    }
                } catch (Exception exception) {
                    Logger.reportException(exception);
                    throw new IOException(getString(MapResources.string.oshibka_inicializacii_ofisov_i_bankomatov));
                } finally {
                    stream.close();
                }
            }

            // After a full load, the stored status timestamps, last location and last reorder time
            // are cleared before the follow-up updates are requested.
            MainPrefs.clearAtmStatusUpdateTime(getBaseContext());
            MainPrefs.clearOfficeStatusUpdateTime(getBaseContext());

            MainPrefs.clearLastLocation(getBaseContext());
            MainPrefs.clearLastReorderTime(getBaseContext());

            // вызываем полную синхронизацию
            GeoPointStatusUpdateService.requestUpdate(getBaseContext());
            GeoPointOrderUpdateService.startUpdateFromLastLocation(getBaseContext());

            System.gc();
        } catch (IOException exception) {
            Logger.reportException(exception);
            // Rewrapping means the caller always sees the same localized message, whatever
            // IOException occurred.
            throw new IOException(getString(MapResources.string.oshibka_inicializacii_ofisov_i_bankomatov));
        }
    }
}
