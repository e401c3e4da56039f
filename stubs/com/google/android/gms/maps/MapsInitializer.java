// Stand-in for Google Play services' maps (not served here): the map stand-in needs no setup, so
// initialization always succeeds (0 is ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
