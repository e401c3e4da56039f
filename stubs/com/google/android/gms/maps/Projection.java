// Stand-in for Google Play services' maps (not served here): the Web Mercator projection of the
// map stand-in, between degrees and the pixels of its view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    /**
     * Pixels across the whole world at this zoom: a 256 dp tile doubled per zoom level.
     */
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float tileSize) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = tileSize * Math.pow(2, camera.zoom);
    }

    /**
     * Tilt and bearing are ignored, so points land as on a flat north-up map, unlike Play
     * services.
     */
    public Point toScreenLocation(LatLng point) {
        return new Point(
                (int) Math.round((x(point.longitude) - x(camera.target.longitude)) * worldSize + width / 2.0),
                (int) Math.round((y(point.latitude) - y(camera.target.latitude)) * worldSize + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(
                latitude(y(camera.target.latitude) + (point.y - height / 2.0) / worldSize),
                longitude(x(camera.target.longitude) + (point.x - width / 2.0) / worldSize));
    }

    /**
     * World coordinates from 0 to 1: x grows eastward from the 180th meridian, y southward from
     * about 85° north.
     */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
