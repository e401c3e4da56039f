// Stand-in for Google Play services' fused location provider (Play services are not served
// here): it hands on to Android's LocationManager, GPS and network for high accuracy, network
// otherwise. Like the real one it needs a connected client and a location permission.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    /**
     * Returns nothing here, unlike Play services, which returns a PendingResult carrying the
     * request's status.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        final LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A disconnected client gets no more fixes.
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    registered.remove(listener);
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
        registered.put(listener, forwarder);
        for (String provider : manager.getProviders(true)) {
            boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                    || request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && LocationManager.GPS_PROVIDER.equals(provider);
            if (wanted) {
                // The fastest interval serves as the minimum time between fixes and the request's
                // own interval is dropped, whereas Play services aims at the interval and only
                // caps the rate by the fastest one.
                manager.requestLocationUpdates(provider, request.fastestInterval, 0f, forwarder, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = registered.remove(listener);
        if (forwarder != null) {
            manager(client).removeUpdates(forwarder);
        }
    }

    /**
     * The newest fix any provider knows, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
