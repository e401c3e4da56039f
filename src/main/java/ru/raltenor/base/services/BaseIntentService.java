/*
 * A started service modelled on IntentService, except that each delivered intent runs on its own
 * new thread rather than one after another. onStartCommand posts ordinary intents to a background
 * HandlerThread. Its ServiceHandler spawns a worker that calls onHandleIntent and counts how many
 * workers are in flight. An intent flagged as a stop request does something else: it can clear
 * pending messages, cancels every OkHttp call while work is running, and stops the service. The
 * OkHttpClient built in onCreate reaches subclasses through getClient. shouldRedeliver decides
 * whether Android redelivers an intent after the process is killed.
 */
package ru.raltenor.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import ru.raltenor.util.ExecutionTimer;
import ru.raltenor.util.Logger;

public abstract class BaseIntentService extends Service {

    private static final String TAG = BaseIntentService.class.getSimpleName();

    private String name;
    private boolean redeliver = false;
    /**
     * Set when a stop request arrives while workers are running, and cleared by the next
     * dispatched message. Subclasses read it through isStopping.
     */
    private boolean stopping = false;

    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private volatile HandlerThread thread;

    /**
     * Set to null by a stop request that finds workers running. Since only onCreate assigns it,
     * getClient returns null for the rest of this instance.
     */
    private OkHttpClient client;

    /**
     * Taken from a stop request. onDestroy sends it result code -1 with an empty bundle.
     */
    private ResultReceiver replyReceiver;

    public boolean isStopping() {
        return stopping;
    }

    public BaseIntentService(String name) {
        this.name = name;
    }

    public void onCreate() {
        super.onCreate();
        Logger.error(TAG, "onCreate");
        redeliver = shouldRedeliver();
        if (client == null) {
            // The shouldRedeliver answer also chooses the TLS-only client configuration.
            client = buildClient(shouldRedeliver()).build();
        }
        // The thread name embeds the service name. QueuedService, for instance, passes its class
        // name.
        thread = new HandlerThread("IntentService[" + this.name + "]", Process.THREAD_PRIORITY_BACKGROUND);
        this.thread.start();
        this.looper = this.thread.getLooper();
        this.handler = new ServiceHandler(this.looper);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void onStart(Intent intent, int startId) {
        // The what value 1 tags intent messages. The stop path removes exactly these, which drops
        // intents not yet dispatched.
        Message message = this.handler.obtainMessage(1);
        message.arg1 = startId;
        message.obj = intent;
        this.handler.sendMessage(message);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not restart this start after the process is
        // killed, unless redelivery was chosen below.
        int result = START_NOT_STICKY;
        ServiceIntent serviceIntent = new ServiceIntent(intent);
        Logger.error(TAG, "onStartCommand(stopAction=" + serviceIntent.isStopRequested() + ", startId=" + startId + ")");
        if (serviceIntent.isStopRequested()) {
            replyReceiver = serviceIntent.getResultReceiver();
            Logger.error(TAG, "start stopSelf(startId=" + startId + ")");
            // isClearQueue defaults to true, so a stop request without that extra also discards
            // every posted intent the handler has not reached.
            if (serviceIntent.isClearQueue()) {
                Logger.error(TAG, "start removeMessages hasMessages=" + handler.hasMessages(1));
                handler.removeMessages(1);
                Logger.error(TAG, "finish removeMessages hasMessages=" + handler.hasMessages(1));
            }
            ExecutionTimer timer = new ExecutionTimer("killing httpClient", true);
            // The client is torn down only while workers are in flight. cancelAll makes their
            // queued and running calls fail with an IOException.
            if (handler.isHandling()) {
                stopping = true;
                try {
                    client.dispatcher().cancelAll();
                } catch (Exception e) {
                    Logger.reportException(e);
                }
                client = null;
            }
            timer.logElapsed();
            // stopSelf(startId) stops the service only if startId is the latest start, so a start
            // that arrived later keeps it alive.
            stopSelf(startId);
        } else {
            onStart(intent, startId);
            if (redeliver) {
                result = START_REDELIVER_INTENT;
            }
        }
        return result;
    }

    public void onDestroy() {
        Logger.error(TAG, "onDestroy");
        // Quitting the looper ends the HandlerThread. Worker threads already started keep running.
        looper.quit();
        if (replyReceiver != null) {
            replyReceiver.send(-1, Bundle.EMPTY);
        }
    }

    public IBinder onBind(Intent intent) {
        Logger.error(TAG, "onBind()");
        return null;
    }

    public void onLowMemory() {
        super.onLowMemory();
        Logger.error(TAG, "onLowMemory");
    }

    public synchronized OkHttpClient.Builder buildClient(boolean tlsOnly) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write timeouts are 60 seconds each. Redirects are followed, except
        // those that switch between HTTP and HTTPS.
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);
        builder.followSslRedirects(false);
        builder.followRedirects(true);

        if (tlsOnly) {
            // TLS-only mode limits connections to the MODERN_TLS cipher suites with TLS 1.0 to
            // 1.2. Because this is the only connection spec, cleartext HTTP URLs are refused.
            ConnectionSpec.Builder connectionSpecBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
            connectionSpecBuilder.tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2});
            builder.connectionSpecs(Collections.singletonList(connectionSpecBuilder.build()));
        } else {
            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
                // null trust managers select the platform's default certificate validation
                sslContext.init(null, null, new SecureRandom());
            } catch (GeneralSecurityException e) {
                throw new AssertionError();
            }

            builder.sslSocketFactory(sslContext.getSocketFactory());
        }

        // Added as an application interceptor, so it sees each call once, outside redirects and
        // retries.
        builder.interceptors().add(new GzipInterceptor());

        return builder;
    }

    protected abstract void onHandleIntent(Intent intent);

    public abstract boolean shouldRedeliver();


    private final class ServiceHandler extends Handler {
        private final AtomicInteger handling = new AtomicInteger();

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Every dispatched message clears the flag, so it marks only the span between a stop
            // request and the next start.
            stopping = false;
            if (msg.obj instanceof Intent) {
                Intent intent = (Intent) msg.obj;
                handling.incrementAndGet();
                // Each intent gets a fresh thread, so intents run concurrently and onHandleIntent
                // can be called in parallel. The counter rises before the thread starts, so
                // isHandling is already true once dispatch happens.
                new Thread(new IntentRunnable(intent)).start();
            }
            // This does not wait for the worker. If this is the latest startId, the service is
            // destroyed while the worker may still be running.
            stopSelf(msg.arg1);
        }

        public boolean isHandling() {
            return handling.get() > 0;
        }

        private class IntentRunnable implements Runnable {
            private final Intent intent;

            public IntentRunnable(Intent intent) {
                this.intent = intent;
            }

            public void run() {
                try {
                    onHandleIntent(intent);
                } catch (Exception e) {
                    Logger.reportException(e);
                } finally {
                    // Decrementing in finally keeps the count right even when onHandleIntent
                    // throws. Exceptions are reported, not rethrown.
                    handling.decrementAndGet();
                }
            }
        }
    }
}
