/*
 * Sends the search text as a local broadcast, so only receivers registered in this process for the
 * same action hear it.
 */
package ru.raltenor.maps.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands the search text to the list and the map, which filter by it when they hear
 * "action_update_filter".
 */
public class SearchHelper {
    private final Context context;

    public SearchHelper(Context context) {
        this.context = context;
    }

    public void applyQuery(String query) {
        Intent intent = new Intent("action_update_filter");
        intent.putExtra("extra_filter", query);
        // LocalBroadcastManager delivers on the main thread after this returns, not during the
        // call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
