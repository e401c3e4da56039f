// Stand-in for Google Play services' location request (Play services are not served here).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval = 600000L;
    int priority = 102;

    /**
     * The stand-in delivers fixes as Android's providers report them, at most one per fastest
     * interval, so the wished-for interval needs no keeping.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // A negative value is kept here, unlike Play services, which throws
        // IllegalArgumentException.
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
