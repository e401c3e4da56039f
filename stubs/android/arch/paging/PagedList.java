/*
 * Stand-in for android.arch.paging (see DataSource): a list over a PositionalDataSource that
 * holds null for items not read yet and reads their page in the background when they are asked
 * for.
 */
package android.arch.paging;

import java.util.AbstractList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PagedList<T> extends AbstractList<T> {

    /** Told, on the main thread, when the list's first or last item or no item at all is read. */
    public abstract static class BoundaryCallback<T> {
        public void onZeroItemsLoaded() {
        }

        public void onItemAtFrontLoaded(T itemAtFront) {
        }

        public void onItemAtEndLoaded(T itemAtEnd) {
        }
    }

    /** Told on the main thread which items a page read filled in. */
    interface Callback {
        /**
         * The library's PagedList.Callback is a public abstract class with onInserted and
         * onRemoved besides onChanged; here only onChanged exists, so a list reports nothing but
         * changed ranges.
         */
        void onChanged(int position, int count);
    }

    private final PositionalDataSource<T> dataSource;
    private final int pageSize;
    private final BoundaryCallback<T> boundaryCallback;
    private final Executor mainExecutor;
    private final Executor ioExecutor;
    private final Set<Integer> requestedPages = new HashSet<>();
    /**
     * Callbacks are held strongly until removeCallback, where the library's list holds them
     * through weak references added by addWeakCallback.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private Object[] items = new Object[0];
    private boolean zeroSignalled, frontSignalled, endSignalled;

    PagedList(PositionalDataSource<T> dataSource, int pageSize, BoundaryCallback<T> boundaryCallback,
              Executor mainExecutor, Executor ioExecutor) {
        this.dataSource = dataSource;
        this.pageSize = pageSize;
        this.boundaryCallback = boundaryCallback;
        this.mainExecutor = mainExecutor;
        this.ioExecutor = ioExecutor;
    }

    /** Reads the first items on the calling (background) thread, before the list is handed out. */
    void loadInitial(int initialLoadSize) {
        dataSource.loadInitial(new PositionalDataSource.LoadInitialParams(0, initialLoadSize, pageSize),
                new PositionalDataSource.LoadInitialCallback<T>() {
                    @Override
                    public void onResult(List<T> data, int position, int totalCount) {
                        items = new Object[totalCount];
                        store(position, data);
                    }
                });
    }

    @Override
    public T get(int index) {
        // The library's list prefetches pageSize items on both sides of the index by default; this
        // one reads only the index's page and the page after it.
        T item = peek(index);
        requestPage(index / pageSize);
        // the next page is read ahead while this one is shown
        requestPage((index + pageSize) / pageSize);
        return item;
    }

    @Override
    public int size() {
        return items.length;
    }

    @SuppressWarnings("unchecked")
    T peek(int index) {
        return (T) items[index];
    }

    void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void store(int position, List<T> data) {
        for (int i = 0; i < data.size() && position + i < items.length; i++) {
            items[position + i] = data.get(i);
            requestedPages.add((position + i) / pageSize);
        }
    }

    private void requestPage(final int page) {
        final int start = page * pageSize;
        if (start >= items.length || requestedPages.contains(page) || dataSource.isInvalid()) return;
        requestedPages.add(page);
        final int count = Math.min(pageSize, items.length - start);
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, count),
                        new PositionalDataSource.LoadRangeCallback<T>() {
                            @Override
                            public void onResult(final List<T> data) {
                                mainExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        store(start, data);
                                        for (Callback callback : callbacks) callback.onChanged(start, data.size());
                                        signalBoundaries();
                                    }
                                });
                            }
                        });
            }
        });
    }

    /** Runs on the main thread; each boundary is told once per list. */
    void signalBoundaries() {
        if (boundaryCallback == null) return;
        if (items.length == 0 && !zeroSignalled) {
            zeroSignalled = true;
            boundaryCallback.onZeroItemsLoaded();
        }
        if (items.length > 0 && items[0] != null && !frontSignalled) {
            frontSignalled = true;
            boundaryCallback.onItemAtFrontLoaded(peek(0));
        }
        if (items.length > 0 && items[items.length - 1] != null && !endSignalled) {
            endSignalled = true;
            boundaryCallback.onItemAtEndLoaded(peek(items.length - 1));
        }
    }
}
