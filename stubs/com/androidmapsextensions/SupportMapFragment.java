// Stand-in for Android Maps Extensions (not served here): the map fragment with the extended map
// on the Google Maps stand-in.
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {
    private ExtendedMap extendedMap;

    /**
     * Null until the view exists; a new view gets a new extended map.
     */
    public GoogleMap getExtendedMap() {
        com.google.android.gms.maps.GoogleMap map = getMap();
        if (map == null) {
            return null;
        }
        if (extendedMap == null || extendedMap.map != map) {
            extendedMap = new ExtendedMap(map, getActivity());
        }
        return extendedMap;
    }

    public void getExtendedMapAsync(final OnMapReadyCallback callback) {
        getMapAsync(map -> callback.onMapReady(getExtendedMap()));
    }
}
