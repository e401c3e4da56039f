/*
 * Runs Task objects with their arguments on one shared thread pool. execute wraps each call in a
 * TaskRunnable that holds the task and its args until a worker thread runs it.
 */
package ru.raltenor.prefs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    public interface Task {
        public void run(Object... args);
    }

    private static class TaskRunnable implements Runnable {
        private volatile Task task;
        private volatile Object[] args;

        TaskRunnable(Task task, Object... args) {
            this.task = task;
            this.args = args;
        }

        @Override
        public void run() {
            task.run(args);
        }
    }

    public static void execute(Task task, Object... args) {
        executor.execute(new TaskRunnable(task, args));
    }

    /**
     * With the 5 core threads busy, up to 10 tasks wait here. With 5 busy and 10 queued, the 16th
     * submitted task starts a sixth thread, up to 128 threads. Threads beyond the core exit after
     * 1 idle second. Once the pool is at 128 threads and the queue is full, the default policy
     * makes execute throw RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<Runnable>(10); // We want at most 10 tasks waiting in the queue

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order.
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor executor = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, workQueue, threadFactory) {
        public void execute(Runnable command) {
            super.execute(command);
        }
    };

}
