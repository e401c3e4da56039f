/*
 * Reads and writes the stop-request extras that BaseIntentService and QueuedService share. The
 * wrapper changes the given Intent in place rather than copying it.
 */
package ru.raltenor.base.services;

import android.content.Intent;
import android.os.ResultReceiver;

public class ServiceIntent {

    private Intent intent;

    public ServiceIntent(Intent intent) {
        this.intent = intent;
    }

    public void requestStop() {
        intent.putExtra("extra_stop_action", true);
    }

    public boolean isStopRequested() {
        return intent.getBooleanExtra("extra_stop_action", false);
    }

    public void setClearQueue(boolean clearQueue) {
        intent.putExtra("extra_clear_queue", clearQueue);
    }

    public boolean isClearQueue() {
        // Defaults to true, so a stop request without this extra also clears the pending intents.
        return intent.getBooleanExtra("extra_clear_queue", true);
    }

    public ResultReceiver getResultReceiver() {
        return intent.getParcelableExtra("extra_stop_action_result_receiver");
    }
}
