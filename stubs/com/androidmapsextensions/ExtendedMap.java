// Stand-in for Android Maps Extensions (not served here): the extended map. It keeps the added
// markers, groups those that fall into one cell of a grid of the clustering settings' size at the
// current zoom into cluster markers, and draws markers, clusters and the one open info window as
// the overlay of the Google Maps stand-in. A tapped marker opens its info window and the camera
// centres on it, as on the real map.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExtendedMap implements GoogleMap, com.google.android.gms.maps.GoogleMap.Overlay {
    final com.google.android.gms.maps.GoogleMap map;
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Item> markers = new ArrayList<>();
    private List<Item> displayed = new ArrayList<>();
    private ClusteringSettings clustering;
    private int clusteredZoom;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Item infoWindowMarker;
    private View infoWindow;
    /**
     * Contents (not a whole window) get a white frame with a tail down to the anchor.
     */
    private boolean infoWindowFramed;
    private final Rect infoWindowRect = new Rect();

    ExtendedMap(com.google.android.gms.maps.GoogleMap map, Context context) {
        this.map = map;
        this.context = context;
        map.setOverlay(this);
        map.setOnCameraChangeListener(position -> {
            if ((int) Math.floor(position.zoom) != clusteredZoom) {
                recluster();
            }
        });
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        Item item = new Item(options.position, options.title, options.icon, options.anchorU, options.anchorV,
                options.infoWindowAnchorU, options.infoWindowAnchorV, null);
        markers.add(item);
        recluster();
        return item;
    }

    @Override
    public void animateCamera(CameraUpdate cameraUpdate, CancelableCallback cancelableCallback) {
        map.animateCamera(cameraUpdate, cancelableCallback);
    }

    @Override
    public void animateCamera(CameraUpdate cameraUpdate) {
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void clear() {
        markers.clear();
        displayed = new ArrayList<>();
        closeInfoWindow();
    }

    @Override
    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    @Override
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    @Override
    public Projection getProjection() {
        return map.getProjection();
    }

    @Override
    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    @Override
    public void moveCamera(CameraUpdate cameraUpdate) {
        map.moveCamera(cameraUpdate);
    }

    @Override
    public void setClustering(ClusteringSettings clusteringSettings) {
        clustering = clusteringSettings;
        recluster();
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        map.setMyLocationEnabled(myLocationEnabled);
    }

    @Override
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener) {
        infoWindowClickListener = onInfoWindowClickListener;
    }

    @Override
    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        map.setOnMapClickListener(onMapClickListener);
    }

    @Override
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener) {
        map.setOnMyLocationChangeListener(onMyLocationChangeListener);
    }

    /**
     * A cell is clusterSize degrees of longitude wide at zoom 0 and half as wide at each further
     * whole zoom level; two or more markers in one cell become a cluster at their mean position.
     */
    private void recluster() {
        clusteredZoom = (int) Math.floor(map.getCameraPosition().zoom);
        List<Item> result = new ArrayList<>();
        if (clustering == null) {
            result.addAll(markers);
        } else {
            double cell = clustering.clusterSize / 360.0 / Math.pow(2, clusteredZoom);
            Map<String, List<Item>> cells = new LinkedHashMap<>();
            for (Item item : markers) {
                double x = (item.position.longitude + 180.0) / 360.0;
                double sin = Math.sin(Math.toRadians(item.position.latitude));
                double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
                String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
                List<Item> group = cells.get(key);
                if (group == null) {
                    cells.put(key, group = new ArrayList<>());
                }
                group.add(item);
            }
            for (List<Item> group : cells.values()) {
                result.add(group.size() == 1 ? group.get(0) : cluster(group));
            }
        }
        displayed = result;
        if (infoWindowMarker != null && !displayed.contains(infoWindowMarker)) {
            closeInfoWindow();
        }
        map.redraw();
    }

    private Item cluster(List<Item> group) {
        List<Marker> inside = new ArrayList<Marker>(group);
        ClusterOptions options = clustering.clusterOptionsProvider != null
                ? clustering.clusterOptionsProvider.getClusterOptions(inside)
                : new ClusterOptions().icon(group.get(0).icon);
        double latitude = 0;
        double longitude = 0;
        for (Item item : group) {
            latitude += item.position.latitude;
            longitude += item.position.longitude;
        }
        return new Item(new LatLng(latitude / group.size(), longitude / group.size()), null, options.icon,
                options.anchorU, options.anchorV, options.infoWindowAnchorU, options.infoWindowAnchorV, inside);
    }

    /**
     * The adapter's window is used as it is, its contents get the frame; without either a titled
     * marker shows its title, an untitled one nothing.
     */
    private void openInfoWindow(Item item) {
        if (!displayed.contains(item)) {
            return;
        }
        View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(item) : null;
        boolean framed = view == null;
        if (view == null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoContents(item);
        }
        if (view == null && item.title != null) {
            TextView text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setText(item.title);
            view = text;
        }
        if (view != null) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            infoWindowMarker = item;
            infoWindow = view;
            infoWindowFramed = framed;
            map.redraw();
        }
    }

    private void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindow = null;
        map.redraw();
    }

    private float tail() {
        return infoWindowFramed ? 20 * context.getResources().getDisplayMetrics().density : 0;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Rect clip = canvas.getClipBounds();
        for (Item item : displayed) {
            Rect bounds = item.bounds(projection);
            if (bounds != null && Rect.intersects(bounds, clip)) {
                canvas.drawBitmap(item.icon.getBitmap(context.getResources()), null, bounds, paint);
            }
        }
        if (infoWindow != null) {
            Point anchor = infoWindowMarker.infoWindowAnchor(projection);
            int width = infoWindow.getWidth();
            int bottom = (int) (anchor.y - tail());
            infoWindowRect.set(anchor.x - width / 2, bottom - infoWindow.getHeight(), anchor.x - width / 2 + width, bottom);
            if (infoWindowFramed) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(infoWindowRect, paint);
                Path path = new Path();
                path.moveTo(anchor.x - tail() / 2, bottom);
                path.lineTo(anchor.x + tail() / 2, bottom);
                path.lineTo(anchor.x, anchor.y);
                path.close();
                canvas.drawPath(path, paint);
            }
            canvas.save();
            canvas.translate(infoWindowRect.left, infoWindowRect.top);
            // The view is drawn live on every frame, so later changes to it show at once; Google
            // Maps draws an image taken when the window opens and shows such changes only after
            // showInfoWindow is called again.
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(Point point, Projection projection) {
        if (infoWindow != null && infoWindowRect.contains(point.x, point.y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return true;
        }
        for (int i = displayed.size() - 1; i >= 0; i--) {
            Item item = displayed.get(i);
            Rect bounds = item.bounds(projection);
            if (bounds != null && bounds.contains(point.x, point.y)) {
                item.showInfoWindow();
                map.animateCamera(CameraUpdateFactory.newLatLng(item.position));
                return true;
            }
        }
        closeInfoWindow();
        return false;
    }

    private final class Item implements Marker {
        final LatLng position;
        final String title;
        final BitmapDescriptor icon;
        final float anchorU;
        final float anchorV;
        final float infoWindowAnchorU;
        final float infoWindowAnchorV;
        final List<Marker> inside;

        Item(LatLng position, String title, BitmapDescriptor icon, float anchorU, float anchorV,
             float infoWindowAnchorU, float infoWindowAnchorV, List<Marker> inside) {
            this.position = position;
            this.title = title;
            this.icon = icon;
            this.anchorU = anchorU;
            this.anchorV = anchorV;
            this.infoWindowAnchorU = infoWindowAnchorU;
            this.infoWindowAnchorV = infoWindowAnchorV;
            this.inside = inside;
        }

        /**
         * Where the icon is drawn, its anchor on the marker's position; null without an icon.
         */
        Rect bounds(Projection projection) {
            Bitmap bitmap = icon != null ? icon.getBitmap(context.getResources()) : null;
            // A marker without an icon is therefore neither drawn nor tappable here, while Google
            // Maps draws its default pin for such a marker.
            if (bitmap == null) {
                return null;
            }
            Point point = projection.toScreenLocation(position);
            int left = Math.round(point.x - anchorU * bitmap.getWidth());
            int top = Math.round(point.y - anchorV * bitmap.getHeight());
            return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        }

        Point infoWindowAnchor(Projection projection) {
            Rect bounds = bounds(projection);
            if (bounds == null) {
                return projection.toScreenLocation(position);
            }
            return new Point(Math.round(bounds.left + infoWindowAnchorU * bounds.width()),
                    Math.round(bounds.top + infoWindowAnchorV * bounds.height()));
        }

        @Override
        public List<Marker> getMarkers() {
            return inside != null ? new ArrayList<>(inside) : null;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindowMarker == this) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isCluster() {
            return inside != null;
        }

        @Override
        public boolean isInfoWindowShown() {
            return infoWindowMarker == this;
        }

        @Override
        public void showInfoWindow() {
            openInfoWindow(this);
        }
    }
}
