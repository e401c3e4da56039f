/*
 * Stand-in for Crashlytics (a crash-reporting service, shut down): log and logException write to
 * the device log (tag "Crashlytics") instead of a report, unless the core is disabled.
 */
package com.crashlytics.android;

import android.util.Log;
import com.crashlytics.android.core.CrashlyticsCore;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics";
    /**
     * True until a Builder builds a disabled core, so log and logException write even before any
     * setup, where the real kit has to be set up through Fabric first.
     */
    private static volatile boolean enabled = true;

    private Crashlytics(CrashlyticsCore core) {
        enabled = core == null || !core.isDisabled();
    }

    public static void log(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        if (enabled) Log.e(TAG, "non-fatal", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
