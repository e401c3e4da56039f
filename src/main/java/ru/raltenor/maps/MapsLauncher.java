/*
 * Configures global maps state and opens the geo point dashboard. openDashboard copies a
 * LaunchConfig into static settings (the logger level, the legal flag and the base URL) before
 * starting the activity, so the screen finds them already set. setAuthority forwards the content
 * provider authority to DbGeoPoints.
 */
package ru.raltenor.maps;

import android.support.v4.app.FragmentActivity;

import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.GeoPointSettings;
import ru.raltenor.maps.ux.geopoints.GeoPointDashboardActivity;
import ru.raltenor.util.Logger;

public final class MapsLauncher {
    public static void openDashboard(FragmentActivity context, LaunchConfig config) {
        Logger.setLevel(config.verbose ? Logger.LogLevel.CONSOLE : Logger.LogLevel.NONE);
        // The per-call accepted value overwrites this static flag, which every later reader
        // shares.
        LaunchConfig.legalAccepted = config.accepted;
        GeoPointSettings.baseUrl = config.baseUrl;
        GeoPointDashboardActivity.start(context);
    }

    /**
     * @param authority  авторитети контент провайдера за которым закрепляем бд
     */
    public static void setAuthority(String authority) {
        DbGeoPoints.setAuthority(authority);
    }

    /**
     * @see #openDashboard(FragmentActivity, LaunchConfig)
     */
    public static class LaunchConfig {
        public static boolean legalAccepted;
        final boolean verbose;
        final String baseUrl;
        final boolean accepted;

        public LaunchConfig(boolean verbose, String baseUrl, boolean legalAccepted) {
            this.baseUrl = baseUrl;
            this.accepted = legalAccepted;
            this.verbose = verbose;
        }
    }
}
