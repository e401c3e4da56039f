/*
 * Runs queued runnables on the main thread, one per looper turn. While the executor is started,
 * enqueue adds to a queue and posts this executor to a main-looper Handler. Each run polls one
 * runnable, runs it, and posts itself again while entries remain. stop halts scheduling without
 * clearing the queue, and start resumes it.
 */
package ru.raltenor.base.task;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor implements Runnable {

    /**
     * Threads of the shared cached pool are named TaskManager #1, #2 and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "TaskManager #" + counter.getAndIncrement());
        }
    };
    private static final Executor executor = Executors.newCachedThreadPool(threadFactory);

    /**
     * While false, enqueue only stores callbacks, and they run after start.
     */
    private boolean running;
    private Handler handler;
    private BlockingQueue<Runnable> queue;
    private WeakHashMap<Runnable, Object> pendingMap;
    private WeakHashMap<SimpleTask, Runnable> taskMap;

    public TaskExecutor() {
        running = false;
        handler = new Handler(Looper.getMainLooper());
        queue = new LinkedBlockingQueue<>();
        pendingMap = new WeakHashMap<>();
        taskMap = new WeakHashMap<>();
    }

    public void enqueue(Runnable callback) {
        queue.add(callback);
        scheduleNext();
    }

    public void remove(Runnable callback) {
        queue.remove(callback);
        handler.removeCallbacks(callback);
        // Also removes from the handler any runnable that pendingMap associates with the callback,
        // so neither runs later.
        handler.removeCallbacks((Runnable) pendingMap.remove(callback));
    }

    public void start() {
        running = true;
        scheduleNext();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    public void cancelAll() {
        // Cancels every task still tracked. Keys are held weakly, so collected tasks have already
        // dropped out.
        for (Map.Entry<SimpleTask, Runnable> taskMapEntry : taskMap.entrySet()) {
            SimpleTask task = taskMapEntry.getKey();
            if (task != null) {
                task.cancel();
            }
        }
        // removeCallbacksAndMessages(null) clears everything posted to this handler, including a
        // pending run of this executor. running stays true, so the next enqueue schedules again.
        handler.removeCallbacksAndMessages(null);
        queue.clear();
        pendingMap.clear();
    }

    protected void scheduleNext() {
        if (running) {
            handler.post(this);
        }
    }

    /**
     * One callback per pass gives the main looper a turn between callbacks, so three queued
     * callbacks run on three successive turns. Extra posts from several enqueue calls find an
     * empty queue and return.
     */
    public final void run() {
        Runnable callback = queue.poll();
        if (callback != null) {
            callback.run();
        }
        if (!queue.isEmpty()) {
            scheduleNext();
        }
    }

}
