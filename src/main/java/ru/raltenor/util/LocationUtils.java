package ru.raltenor.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.math.BigDecimal;

import ru.raltenor.util.ResourceIdsSubset.SubsetStringIds;

public class LocationUtils {
	private final static String tag = LocationUtils.class.getSimpleName();
	private static Location defaultLocation;

	//
	// Default location
	//
	public static Location getDefaultLocation() {
		// Created on first call and then shared. Every caller gets the same mutable instance, so a
		// change made by one caller is seen by all later callers.
		if (defaultLocation == null) {
			defaultLocation = new Location("");
			defaultLocation.setLatitude(55.747335);
			defaultLocation.setLongitude(37.628646);
		}
		return defaultLocation;
	}

	@SuppressWarnings("deprecation")
	public static String formatDistance(Context context, Long distance){
		// Null or -1 gives "--". Distances are metres. For example, 420 gives 420 with the m
		// string, 750 gives 0.8 km, 1250 gives 1.3 km and 123456 gives 123 km.
		if (distance != null && -1 != distance) {
			if (distance <= 500l)
			{
				return  Math.round(distance.floatValue()) + context.getString(SubsetStringIds.m);
			}
			else if (distance < 100000l)
			{
				BigDecimal value = new BigDecimal(distance/1000f);
				value = value.setScale(1, BigDecimal.ROUND_HALF_UP);
				return value + context.getString(SubsetStringIds.km);
			}
			else if (Integer.MAX_VALUE == distance) // Integer.MAX_VALUE shows no distance text
			{
				return "";
			}
			else
			{
				BigDecimal value = new BigDecimal(distance/1000f);
				value = value.setScale(0, BigDecimal.ROUND_HALF_UP);
				return value + context.getString(SubsetStringIds.km);
			}
		}
		else
		{
			return "--";
		}
	}

    //
    // Map/GPS
    //
    public static Location getBestLastLocation(Context context) {
        // Provider order is GPS, then network, then passive. A later provider is asked only while
        // the current best fix is missing or older than five minutes, and it replaces that fix
        // only if it is newer. The result can still be stale, or null.
        Location lastKnownLocation = null;
        long FIVE_MINUTES_IN_MILLISECONDS =  5 * 60 * 1000;
        long now = System.currentTimeMillis();

        // try to obtain the last known location from the gps provider
        lastKnownLocation = getLastLocationFromProvider(LocationManager.GPS_PROVIDER, context);

        // check if the the gps provider returned a location and that it
        // is up to date (i.e. at most five minutes old)
        if (lastKnownLocation == null || lastKnownLocation.getTime() < now - FIVE_MINUTES_IN_MILLISECONDS) {
            // try to obtain the last known location from the network provider
            Location networkLocation = getLastLocationFromProvider(LocationManager.NETWORK_PROVIDER, context);

            // check if the the network provider returned a location and that
            // it is more recent than the gps last known location
            if (lastKnownLocation == null || networkLocation != null && networkLocation.getTime() > lastKnownLocation.getTime()) {
                lastKnownLocation = networkLocation;
            }
        }

        // check if a location was found so far and that it is up to date
        if (lastKnownLocation == null || lastKnownLocation.getTime() < now - FIVE_MINUTES_IN_MILLISECONDS) {
            // try to obtain the last known location from the passive provider
            Location passiveLocation = getLastLocationFromProvider(LocationManager.PASSIVE_PROVIDER, context);

            // check if the the passive provider returned a location and that it
            // is more recent than the last known location so far
            if (lastKnownLocation == null || passiveLocation != null && passiveLocation.getTime() > lastKnownLocation.getTime()) {
                lastKnownLocation = passiveLocation;
            }
        }

        return lastKnownLocation;
    }

    /**
     * Returns null when the provider is disabled or the call throws, for example SecurityException
     * when location permission is missing.
     */
    public static Location getLastLocationFromProvider(String provider, Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {
                return locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            Logger.info("New Location Receiver", "Cannot access Provider " + provider);
        }
        return null;
    }

    public static Intent createDirectionsIntent(Context context, String latitude, String longitude, String title) {
        // With no known location the saddr part is left out, so the maps app chooses the start
        // point itself. Latitude and longitude are inserted as given, without URL encoding.
        Location lastKnownLocation = getBestLastLocation(context);

        final String httpPrefix = "http://maps.google.com/maps?";
        final String from = (lastKnownLocation != null) ? "saddr=" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude() + "&" : "";
        final String to = "daddr=" + latitude + "," + longitude;
        String mapLink = httpPrefix + from + to;

        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapLink));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        return Intent.createChooser(intent, title);
    }
}
