/*
 * Stand-in for android.arch.paging (Paging 1.0), which no registry here serves: the members this
 * app and room-runtime 1.1.1's LimitOffsetDataSource call, doing real paging over the data source.
 */
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A source of pages that becomes invalid when its data changes; a new one is then made by its
 * Factory.
 */
public abstract class DataSource<Key, Value> {

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }

    interface InvalidatedCallback {
        void onInvalidated();
    }

    private final AtomicBoolean invalid = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<InvalidatedCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * This is package-private here, like InvalidatedCallback, where the library makes both public;
     * nor is there a removeInvalidatedCallback, so a callback stays on its source.
     */
    void addInvalidatedCallback(InvalidatedCallback callback) {
        callbacks.add(callback);
    }

    /** Marks the source invalid once and tells its lists, on the calling thread. */
    public void invalidate() {
        if (invalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : callbacks) callback.onInvalidated();
        }
    }

    public boolean isInvalid() {
        return invalid.get();
    }
}
