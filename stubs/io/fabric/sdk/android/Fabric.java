/*
 * Stand-in for Fabric (a crash-reporting service, shut down): with() starts nothing remote; its
 * kits write to the device log only.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " logs locally");
        return new Fabric();
    }
}
