/*
 * Stand-in for android.arch.paging (see DataSource): builds the LiveData of PagedLists over a
 * data source factory, making a new list each time the data source is invalidated.
 */
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.LiveData;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LivePagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final int pageSize;
    private PagedList.BoundaryCallback<Value> boundaryCallback;

    /**
     * pageSize is stored unchecked, where the library's builder rejects a size below 1 with
     * IllegalArgumentException.
     */
    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, int pageSize) {
        this.dataSourceFactory = dataSourceFactory;
        this.pageSize = pageSize;
    }

    public LivePagedListBuilder<Key, Value> setBoundaryCallback(PagedList.BoundaryCallback<Value> boundaryCallback) {
        this.boundaryCallback = boundaryCallback;
        return this;
    }

    /**
     * A list is read in the background (the data sources here read a database), three pages at
     * once, when the LiveData gets an active observer and when its source is invalidated while it
     * has one; one invalidated while it has none is read again on its next active observer.
     */
    public LiveData<PagedList<Value>> build() {
        final Executor main = ArchTaskExecutor.getMainThreadExecutor();
        final Executor io = ArchTaskExecutor.getIOThreadExecutor();
        return new LiveData<PagedList<Value>>() {
            private final AtomicBoolean invalid = new AtomicBoolean(true);

            @Override
            protected void onActive() {
                if (invalid.compareAndSet(true, false)) load();
            }

            private void load() {
                // A factory of any other kind of source fails the cast below with
                // ClassCastException on the IO executor, where the library's builder also takes
                // item-keyed and page-keyed sources.
                io.execute(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // the sources of this app are positional (Room's LimitOffsetDataSource)
                        final PositionalDataSource<Value> source = (PositionalDataSource<Value>) dataSourceFactory.create();
                        source.addInvalidatedCallback(new DataSource.InvalidatedCallback() {
                            @Override
                            public void onInvalidated() {
                                invalid.set(true);
                                main.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hasActiveObservers()) onActive();
                                    }
                                });
                            }
                        });
                        final PagedList<Value> list = new PagedList<>(source, pageSize, boundaryCallback, main, io);
                        list.loadInitial(pageSize * 3);
                        main.execute(new Runnable() {
                            @Override
                            public void run() {
                                // a list whose source changed meanwhile is replaced by a later one
                                if (source.isInvalid()) return;
                                setValue(list);
                                list.signalBoundaries();
                            }
                        });
                    }
                });
            }
        };
    }
}
