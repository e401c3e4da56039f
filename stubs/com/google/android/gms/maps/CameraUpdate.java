// Stand-in for Google Play services' maps (not served here): a camera move, applied by the map
// stand-in to its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, float tileSize);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
