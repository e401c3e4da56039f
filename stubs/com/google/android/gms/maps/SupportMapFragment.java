// Stand-in for Google Play services' map fragment (the renderer is not served here): its view is
// the map stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapSurface surface;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts at the default camera, since this stub saves no camera state,
        // unlike Play services' fragment, which restores it.
        surface = new MapSurface(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) {
            getMapAsync(callback);
        }
        waiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        if (surface != null) {
            surface.map.release();
            surface = null;
        }
        super.onDestroyView();
    }

    /**
     * Null until the view exists.
     */
    public GoogleMap getMap() {
        return surface != null ? surface.map : null;
    }

    /**
     * The callback runs on the main thread once the view exists, never within this call.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (surface == null) {
            waiting.add(callback);
        } else {
            final GoogleMap map = surface.map;
            surface.post(() -> callback.onMapReady(map));
        }
    }
}
