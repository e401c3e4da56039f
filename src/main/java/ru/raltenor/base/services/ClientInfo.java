/*
 * Builds a User-Agent style string from this app's package name and version and from the device
 * build fields, joined with "||". withSuffix returns the same instance for chaining, and its
 * suffix is appended last.
 */
package ru.raltenor.base.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class ClientInfo {
    private Context context;
    private String suffix;

    public ClientInfo(Context context) {
        this.context = context;
    }

    public ClientInfo withSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String buildUserAgent() throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        // Example shape:
        // package.android||versionName-versionCode||manufacturer||model||sdk||(gzip)||suffix. If
        // withSuffix was never called, the string ends with the text null.
        return packageInfo.packageName + ".android" +
                "||" +
                packageInfo.versionName + "-" + packageInfo.versionCode +
                "||" +
                Build.MANUFACTURER +
                "||" + Build.MODEL +
                "||" + Build.VERSION.SDK_INT +
                "||" +
                "(gzip)" +
                "||" +
                suffix;
    }
}
