// Stand-in for Android Maps Extensions (its map renderer, Google Play services, is not served
// here): the map with markers, clustering and info windows, as far as the code calls it.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

public interface GoogleMap {

    Marker addMarker(MarkerOptions markerOptions);

    void animateCamera(CameraUpdate cameraUpdate, CancelableCallback cancelableCallback);

    void animateCamera(CameraUpdate cameraUpdate);

    void clear();

    CameraPosition getCameraPosition();

    /**
     * Every marker added since the last clear, none of them a cluster.
     */
    List<Marker> getMarkers();

    Projection getProjection();

    UiSettings getUiSettings();

    void moveCamera(CameraUpdate cameraUpdate);

    void setClustering(ClusteringSettings clusteringSettings);

    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter);

    void setMyLocationEnabled(boolean myLocationEnabled);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener);

    void setOnMapClickListener(OnMapClickListener onMapClickListener);

    void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener);

    interface CancelableCallback extends com.google.android.gms.maps.GoogleMap.CancelableCallback {
    }

    interface InfoWindowAdapter {
        View getInfoContents(Marker marker);

        View getInfoWindow(Marker marker);
    }

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    interface OnMapClickListener extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
    }

    interface OnMyLocationChangeListener extends com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener {
    }
}
