/*
 * Stand-in for PagingRequestHelper, a helper from the Paging samples that no library serves:
 * the members TransactionBoundaryCallback calls. That callback starts no requests through it, so
 * no status ever changes and nothing is ever failed to retry.
 */
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PagingRequestHelper {

    public enum RequestType { INITIAL, BEFORE, AFTER }

    public enum Status { RUNNING, SUCCESS, FAILED }

    public interface Listener {
        void onStatusChange(StatusReport report);
    }

    /** The status of the latest request of each type, with the error of a failed one. */
    public static final class StatusReport {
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

    /** retryService runs the retried requests. */
    public PagingRequestHelper(Executor retryService) {
        this.retryService = retryService;
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    /** Returns whether any failed request was run again: none, as none was run (see above). */
    public boolean retryAllFailed() {
        return false;
    }
}
