/*
 * A Runnable unit of background work whose status moves from 0 (new) to 1 (running) to 2 (done).
 * Status 3 marks cancellation at any point. run executes doInBackground once at background
 * priority and keeps its result or exception. It then hands the completion runnable back to the
 * owning TaskExecutor through a weak reference.
 */
package ru.raltenor.base.task;

import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SimpleTask<Param, Result, Progress> implements Runnable {

    private AtomicInteger status = new AtomicInteger(0);

    private volatile WeakReference<TaskExecutor> taskExecutorRef;
    private volatile Result result;
    private volatile Exception exception;

    private Param[] params;
    private Runnable callback;

    public synchronized void cancel() {
        if (!isCancelled()) {
            status.set(3);
        }
    }

    public boolean isCancelled() {
        return status.get() == 3;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // compareAndSet lets only the first run do the work, and it skips the work if the task was
        // cancelled before starting. Either way, finish is still called.
        if (status.compareAndSet(0, 1)) {
            try {
                result = doInBackground(params);
            } catch (Exception e) {
                exception = e;
            }
            // This moves only 1 to 2, so a cancel during doInBackground leaves status at 3.
            status.compareAndSet(1, 2);
        }
        finish();
    }

    private void finish() {
        TaskExecutor executor = taskExecutorRef.get();
        if (executor != null) {
            // Removing first keeps the completion runnable from being queued twice. If the
            // executor has been collected, the task marks itself cancelled instead.
            executor.remove(callback);
            executor.enqueue(callback);
        } else {
            cancel();
        }
    }

    public abstract Result doInBackground(Param... params) throws Exception;

}
