// Stand-in for Android Maps Extensions (not served here).
package com.androidmapsextensions;

public class ClusteringSettings {
    ClusterOptionsProvider clusterOptionsProvider;
    boolean addMarkersDynamically;
    double clusterSize = 180.0;

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider = provider;
        return this;
    }

    /**
     * Kept for the caller: the stand-in holds every marker and draws only those on screen either
     * way.
     */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    /**
     * @param clusterSize width of a clustering cell in degrees of longitude at zoom 0, halved at
     *                    each zoom level
     */
    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }
}
