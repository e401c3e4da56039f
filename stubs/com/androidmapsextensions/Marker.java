// Stand-in for Android Maps Extensions (not served here): a marker, or a cluster of markers.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Marker {

    /**
     * @return the markers inside when isCluster() is true, null otherwise
     */
    List<Marker> getMarkers();

    LatLng getPosition();

    String getTitle();

    void hideInfoWindow();

    boolean isCluster();

    boolean isInfoWindowShown();

    void showInfoWindow();
}
