/*
 * Base class for receivers of in-process broadcasts sent through LocalBroadcastManager. The final
 * onReceive forwards every broadcast to the subclass's handleIntent. Subclasses register and
 * unregister through the static helpers, which always get the manager from the application
 * context. Both helpers log an error and do nothing when any argument is null.
 */
package ru.raltenor.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ru.raltenor.util.Logger;

public abstract class LocalReceiver extends BroadcastReceiver {
    private static final String TAG = LocalReceiver.class.getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        // onReceive is final, so all subclass logic has to go through handleIntent.
        handleIntent(context, intent);
    }

    public abstract void handleIntent(Context context, Intent intent);

    public static void register(Context context, LocalReceiver receiver, IntentFilter filter) {
        if (context != null && receiver != null && filter != null) {
            // Turns on BroadcastReceiver's unregister-debugging flag, whose value the unregister
            // helper later logs.
            receiver.setDebugUnregister(true);
            Logger.info(TAG, "registerReceiver " + context.getClass().getSimpleName() + ";" + receiver + ";" + filter.getClass().getSimpleName());
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
        } else {
            Logger.error(TAG, "context=" + context + " receiver=" + receiver + " filter=" + filter);
        }
    }

    public static void unregister(Context context, LocalReceiver receiver) {
        if (context != null && receiver != null) {
            Logger.info(TAG, "unregisterReceiver " + context.getClass().getSimpleName() + ";" + receiver);
            Logger.info(TAG, "getDebugUnregister()=" + receiver.getDebugUnregister());
            receiver.getDebugUnregister();
            // The manager comes from the application context, so this is the same instance that
            // register used.
            LocalBroadcastManager inst = LocalBroadcastManager.getInstance(context.getApplicationContext());
            inst.unregisterReceiver(receiver);
            Logger.info(TAG, "getDebugUnregister()=" + receiver.getDebugUnregister());
            inst.unregisterReceiver(receiver);
            Logger.info(TAG, "getDebugUnregister()=" + receiver.getDebugUnregister());
            inst.unregisterReceiver(receiver);
            Logger.info(TAG, "getDebugUnregister()=" + receiver.getDebugUnregister());
        } else {
            Logger.error(TAG, "context=" + context + " receiver=" + receiver);
        }
    }

    @Override
    public String toString() {
        // Gives the full class name, which is what the register and unregister log lines print for
        // the receiver.
        return getClass().getName();
    }
}
