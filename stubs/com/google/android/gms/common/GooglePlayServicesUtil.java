// Stand-in for Google Play services' availability check (Play services are not served here): the
// location stand-in needs only Android's LocationManager, so that is what is checked.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Only SUCCESS or SERVICE_MISSING ever comes back here; the real check can also report
        // other codes, such as a needed update.
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /**
     * The real dialog offers to install Play services; here nothing can be installed, so it only
     * says that location is unavailable.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Службы определения местоположения недоступны (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
