/*
 * Starts GeoPointInitializationService when created. While the view exists, it listens for local
 * ACTION_GEO_POINT_INIT_BROADCAST intents. An EXTRA_MESSAGE is shown as status text; an
 * EXTRA_ERROR is shown in a message dialog and as status text. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it is active only while the view exists.
 */
package ru.raltenor.maps.ux.geopoints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.fragment.MenuFragment;
import ru.raltenor.maps.services.GeoPointInitializationService;
import ru.raltenor.maps.ux.dialog.MessageDialogs;

public class GeoPointInitFragment extends MenuFragment {

    private TextView statusText;
    private final InitStatusReceiver initReceiver = new InitStatusReceiver();

    public static GeoPointInitFragment newInstance() {
        return new GeoPointInitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, including when the fragment is recreated.
        GeoPointInitializationService.start(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MapResources.layout.raltenor_maps_fragment_geo_point_initialize, container, false);
        statusText = (TextView) view.findViewById(MapResources.id.tv_initInfo);
        IntentFilter filter = new IntentFilter("ACTION_GEO_POINT_INIT_BROADCAST");
        // Local broadcasts stay inside this app; this registration pairs with the unregistration
        // in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(initReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);

        super.onDestroyView();
    }

    private class InitStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after detaching, or before the status view is bound, are
            // ignored.
            if (!GeoPointInitFragment.this.isAdded() || null == statusText) return;

            if (intent.getAction().equals("ACTION_GEO_POINT_INIT_BROADCAST")) {
                // EXTRA_MESSAGE takes priority, so an intent carrying both extras shows only the
                // message.
                if (intent.hasExtra("EXTRA_MESSAGE")) {
                    statusText.setText(intent.getStringExtra("EXTRA_MESSAGE"));
                } else if (intent.hasExtra("EXTRA_ERROR")) {
                    // The dialog is posted to the UI thread; the status text is set directly in
                    // the receiver.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialogs.showMessage(getActivity(), intent.getStringExtra("EXTRA_ERROR"));
                        }
                    });

                    statusText.setText(intent.getStringExtra("EXTRA_ERROR"));
                }
            }
        }
    }

}
