/*
 * Stand-in for android.arch.paging (see DataSource): the positional source that room-runtime
 * 1.1.1's LimitOffsetDataSource extends, with the signatures that jar was compiled against.
 */
package android.arch.paging;

import java.util.List;

/**
 * Items addressed by position in a list of known size.
 */
public abstract class PositionalDataSource<T> extends DataSource<Integer, T> {

    public static class LoadInitialParams {
        public final int requestedStartPosition;
        public final int requestedLoadSize;
        public final int pageSize;

        /**
         * The real LoadInitialParams also carries a placeholdersEnabled flag, set through a fourth
         * constructor argument; this stub has neither.
         */
        public LoadInitialParams(int requestedStartPosition, int requestedLoadSize, int pageSize) {
            this.requestedStartPosition = requestedStartPosition;
            this.requestedLoadSize = requestedLoadSize;
            this.pageSize = pageSize;
        }
    }

    public static class LoadRangeParams {
        public final int startPosition;
        public final int loadSize;

        public LoadRangeParams(int startPosition, int loadSize) {
            this.startPosition = startPosition;
            this.loadSize = loadSize;
        }
    }

    /**
     * The real LoadInitialCallback also offers onResult(data, position) for sources that don't
     * count their items; this stub has only the form with totalCount.
     */
    public abstract static class LoadInitialCallback<T> {
        /** data starts at position of a list of totalCount items. */
        public abstract void onResult(List<T> data, int position, int totalCount);
    }

    public abstract static class LoadRangeCallback<T> {
        public abstract void onResult(List<T> data);
    }

    public abstract void loadInitial(LoadInitialParams params, LoadInitialCallback<T> callback);

    public abstract void loadRange(LoadRangeParams params, LoadRangeCallback<T> callback);

    /**
     * The requested start moved back to its page's first position, or, where a whole initial load
     * from there would run past the end, to the first page start from which the load reaches it.
     */
    public static int computeInitialLoadPosition(LoadInitialParams params, int totalCount) {
        int page = params.pageSize;
        int start = params.requestedStartPosition / page * page;
        int lastFullStart = totalCount - params.requestedLoadSize;
        if (start > lastFullStart) start = (lastFullStart + page - 1) / page * page;
        return Math.max(0, start);
    }

    public static int computeInitialLoadSize(LoadInitialParams params, int initialLoadPosition, int totalCount) {
        return Math.min(params.requestedLoadSize, totalCount - initialLoadPosition);
    }
}
