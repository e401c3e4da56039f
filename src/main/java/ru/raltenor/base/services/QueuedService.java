/*
 * A BaseIntentService whose intents carry no work themselves. Callers put a request, its response
 * handler and a result callback into a static queue shared by all instances, then start the
 * service with an intent. Each intent the service handles takes one entry from the head of the
 * queue and runs it as a LoadTask with the shared HTTP client. Flags let the caller empty the
 * queue first, or turn the intent into a stop request.
 */
package ru.raltenor.base.services;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.raltenor.util.Logger;
import ru.raltenor.base.services.executor.RequestExecutor;
import ru.raltenor.base.services.request.BaseRequest;
import ru.raltenor.base.services.handlers.ResponseHandler;

public abstract class QueuedService extends BaseIntentService {

    private static final String TAG = QueuedService.class.getName();

    /**
     * The queue is static, so entries outlive a service instance within the process. They are lost
     * if the process dies, even when an intent is redelivered.
     */
    private static BlockingQueue<LoadParams> queue = new LinkedBlockingQueue<>();

    public QueuedService() {
        super(TAG);
    }

    public static void enqueue(Context context, BaseRequest request, ResponseHandler handler,
                               ResultHandler callback, Intent intent) {
        enqueueWithFlags(context, request, handler, callback, 0, intent);
    }

    public static void enqueueWithFlags(Context context, BaseRequest request, ResponseHandler handler,
                                        ResultHandler callback, int flags, Intent intent) {
        // Bit 1 empties the queue before adding, and bit 2 marks the call urgent. For example,
        // flags 3 leaves only this request queued and then delivers the intent as a stop request.
        // A stop request cancels running calls and drops pending intents instead of posting this
        // one.
        if (clearsQueue(flags)) {
            queue.clear();
        }

        queue.add(new LoadParams(request, handler, callback));

        if (isUrgent(flags)) {
            // The extras are written into the caller's own Intent before startService, so they
            // travel with it.
            ServiceIntent serviceIntent = new ServiceIntent(intent);
            serviceIntent.requestStop();
            serviceIntent.setClearQueue(true);
        }

        context.startService(intent);
    }

    private static boolean isUrgent(int flags) {
        return (flags & 2) == 2;
    }


    private static boolean clearsQueue(int flags) {
        return (flags & 1) == 1;
    }

    public abstract boolean isOffline();

    /**
     * True drops a failed task's error instead of reporting it.
     */
    protected boolean shouldRetry() {
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // poll takes the head without blocking. An intent handled when the queue is empty just
        // logs and returns. Entries are started in queue order.
        final LoadParams loadParams = queue.poll();
        if (loadParams == null) {
            Logger.info(TAG, "Queue is empty");
        } else {
            Logger.info(TAG, "Start task: " + loadParams);
            final LoadTask loadTask = new LoadTask(QueuedService.this, loadParams, getClient());
            loadTask.execute();
        }

    }


    protected abstract RequestExecutor createExecutor(BaseRequest req);

    protected abstract void onTaskDone();

    protected abstract BaseRequest createTask(BaseRequest req);

}
