// Stand-in for Google Play services' map, whose renderer is not served here. It keeps the camera,
// draws a plain tiled background on its view with the "my location" dot, pans on drags, reports
// taps and follows "my location" through Android's LocationManager. Markers and info windows are
// drawn by the overlay that the Android Maps Extensions stand-in puts on it.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /**
     * Stand-in plumbing: what is drawn above the map and sees each tap first.
     */
    public interface Overlay {
        void draw(Canvas canvas, Projection projection);

        /**
         * @return true when the tap was used and is no map click
         */
        boolean onTap(Point point, Projection projection);
    }

    private final MapSurface view;
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Overlay overlay;
    private boolean myLocationEnabled;
    private Location myLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapSurface view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera, width(), height(), tileSize());
        camera = new CameraPosition(next.target, Math.max(2f, Math.min(21f, next.zoom)), next.tilt, next.bearing);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The stand-in does not animate: the camera jumps, and the callback hears of the end on the
     * next pass of the main loop, as after a real animation.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            // onCancel is never called here, as nothing can cut the jump short; Play services
            // calls it when a gesture or another camera move stops the animation.
            view.post(callback::onFinish);
        }
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), tileSize());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Like the real map, it needs a location permission and throws SecurityException without one.
     * Fixes come from every enabled provider, at most one per 5 s each.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            if (!myLocationEnabled && manager != null) {
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                        myLocation = last;
                    }
                    manager.requestLocationUpdates(provider, 5000L, 0f, locationListener, Looper.getMainLooper());
                }
            }
        } else if (myLocationEnabled && manager != null) {
            manager.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /**
     * Stand-in plumbing: sets the overlay that draws markers and info windows.
     */
    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
        view.invalidate();
    }

    /**
     * Stand-in plumbing: draws the map again after the overlay changed.
     */
    public void redraw() {
        view.invalidate();
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        // Tilt and bearing are kept but never drawn: the map always shows north up and flat,
        // unlike Play services, which turns and tilts it.
        Projection projection = getProjection();
        // Tile edges of the current zoom, so that panning and zooming show.
        paint.setColor(Color.rgb(0xD0, 0xCB, 0xBC));
        Point origin = projection.toScreenLocation(new LatLng(85, -180));
        double tile = tileSize() * Math.pow(2, camera.zoom - Math.floor(camera.zoom));
        for (double x = origin.x % tile - tile; x < width(); x += tile) {
            canvas.drawLine((float) x, 0, (float) x, height(), paint);
        }
        for (double y = origin.y % tile - tile; y < height(); y += tile) {
            canvas.drawLine(0, (float) y, width(), (float) y, paint);
        }
        if (overlay != null) {
            overlay.draw(canvas, projection);
        }
        if (myLocationEnabled && myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            float radius = 6 * view.getResources().getDisplayMetrics().density;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, radius + 2, paint);
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }

    void onTap(Point point) {
        Projection projection = getProjection();
        if ((overlay == null || !overlay.onTap(point, projection)) && mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    void panBy(float dx, float dy) {
        moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(
                new Point((int) (width() / 2f + dx), (int) (height() / 2f + dy)))));
    }

    void release() {
        if (myLocationEnabled) {
            setMyLocationEnabled(false);
        }
    }

    private float tileSize() {
        return 256 * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Before its first layout the view has no size, so the screen's is used.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }
}
