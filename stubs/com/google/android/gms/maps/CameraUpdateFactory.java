// Stand-in for Google Play services' maps (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, width, height, tileSize) -> new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, width, height, tileSize) -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height, tileSize) -> position);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, width, height, tileSize) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, width, height, tileSize) -> new CameraPosition(current.target, current.zoom + 1, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((current, width, height, tileSize) -> new CameraPosition(current.target, current.zoom - 1, current.tilt, current.bearing));
    }

    /**
     * Centres the box and takes the largest zoom at which it fits the view less the padding on
     * each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Before layout this works on the screen's size, unlike Play services, which throws
        // IllegalStateException while the map has no size.
        return new CameraUpdate((current, width, height, tileSize) -> {
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double fitX = Math.max(1, width - 2 * padding) / (Math.max(east - west, 1e-9) * tileSize);
            double fitY = Math.max(1, height - 2 * padding) / (Math.max(south - north, 1e-9) * tileSize);
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
            return new CameraPosition(center, zoom, current.tilt, current.bearing);
        });
    }
}
