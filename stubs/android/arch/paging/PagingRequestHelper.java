/*
 * Stand-in for PagingRequestHelper, a helper from the Paging samples that no library serves:
 * the members TransactionBoundaryCallback and TransactionRepository call. It runs one request of
 * each type at a time, keeps the failed ones to run again, and tells its listeners each status.
 */
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class PagingRequestHelper {

    public enum RequestType { INITIAL, BEFORE, AFTER }

    public enum Status { RUNNING, SUCCESS, FAILED }

    public interface Listener {
        void onStatusChange(StatusReport report);
    }

    /** A request, run on the calling thread; it records its end on the callback, from any thread. */
    public interface Request {
        void run(Callback callback);

        final class Callback {
            private final AtomicBoolean recorded = new AtomicBoolean();
            private final PagingRequestHelper helper;
            private final RequestType type;
            private final Request request;

            Callback(PagingRequestHelper helper, RequestType type, Request request) {
                this.helper = helper;
                this.type = type;
                this.request = request;
            }

            /**
             * A repeated recordSuccess or recordFailure is silently ignored, where the Paging
             * samples' helper throws IllegalStateException for it.
             */
            public void recordSuccess() {
                if (recorded.compareAndSet(false, true)) helper.finish(type, null, null);
            }

            /**
             * A null error is accepted. finish then records SUCCESS while keeping the request for
             * retryAllFailed, where the samples' helper throws IllegalArgumentException for a null
             * throwable.
             */
            public void recordFailure(Throwable error) {
                if (recorded.compareAndSet(false, true)) helper.finish(type, request, error);
            }
        }
    }

    /** The status of the latest request of each type, with the error of a failed one. */
    public static final class StatusReport {
        /**
         * The samples' report also has hasRunning and hasError; here callers read the three status
         * fields themselves.
         */
        public final Status initial;
        public final Status before;
        public final Status after;
        private final Throwable[] errors;

        StatusReport(Status initial, Status before, Status after, Throwable[] errors) {
            this.initial = initial;
            this.before = before;
            this.after = after;
            this.errors = errors;
        }

        public Throwable getErrorFor(RequestType type) {
            return errors[type.ordinal()];
        }
    }

    private final Executor retryService;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Status[] statuses = {Status.SUCCESS, Status.SUCCESS, Status.SUCCESS};
    private final Request[] running = new Request[3];
    private final Request[] failed = new Request[3];
    private final Throwable[] errors = new Throwable[3];

    /** retryService runs the retried requests. */
    public PagingRequestHelper(Executor retryService) {
        this.retryService = retryService;
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    /** Runs request unless one of its type is running; returns whether it ran. */
    public boolean runIfNotRunning(RequestType type, Request request) {
        int i = type.ordinal();
        StatusReport report;
        synchronized (this) {
            if (running[i] != null) return false;
            running[i] = request;
            failed[i] = null;
            errors[i] = null;
            statuses[i] = Status.RUNNING;
            report = report();
        }
        dispatch(report);
        request.run(new Request.Callback(this, type, request));
        return true;
    }

    /** Runs each failed request again on retryService; returns whether there was any. */
    public boolean retryAllFailed() {
        boolean any = false;
        for (final RequestType type : RequestType.values()) {
            final Request request;
            synchronized (this) {
                request = failed[type.ordinal()];
                failed[type.ordinal()] = null;
            }
            if (request == null) continue;
            any = true;
            retryService.execute(new Runnable() {
                @Override
                public void run() {
                    runIfNotRunning(type, request);
                }
            });
        }
        return any;
    }

    private void finish(RequestType type, Request failedRequest, Throwable error) {
        int i = type.ordinal();
        StatusReport report;
        synchronized (this) {
            running[i] = null;
            failed[i] = failedRequest;
            errors[i] = error;
            statuses[i] = error == null ? Status.SUCCESS : Status.FAILED;
            report = report();
        }
        dispatch(report);
    }

    private StatusReport report() {
        return new StatusReport(statuses[0], statuses[1], statuses[2], errors.clone());
    }

    private void dispatch(StatusReport report) {
        for (Listener listener : listeners) listener.onStatusChange(report);
    }
}
