/*
 * Stand-in for android.arch.paging (see DataSource): a RecyclerView adapter over a PagedList,
 * telling the view which items a new list or a page read changed.
 */
package android.arch.paging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final DiffUtil.ItemCallback<T> diffCallback;
    private PagedList<T> list;
    private final PagedList.Callback listCallback = new PagedList.Callback() {
        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }
    };

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    /**
     * Shows pagedList instead of the current list; items not read yet compare equal only to each
     * other.
     */
    public void submitList(final PagedList<T> pagedList) {
        final PagedList<T> old = list;
        if (old == pagedList) return;
        if (old != null) old.removeCallback(listCallback);
        list = pagedList;
        if (pagedList != null) pagedList.addCallback(listCallback);
        // A first list or a null one is announced with notifyDataSetChanged, where the library
        // reports an insert or a removal of the whole range.
        if (old == null || pagedList == null) {
            notifyDataSetChanged();
            return;
        }
        // The diff is computed here on the calling thread, where the library's adapter computes it
        // on a background thread and applies it when done.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return pagedList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                T a = old.peek(oldPosition), b = pagedList.peek(newPosition);
                return a == null || b == null ? a == b : diffCallback.areItemsTheSame(a, b);
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                T a = old.peek(oldPosition), b = pagedList.peek(newPosition);
                return a == null || b == null ? a == b : diffCallback.areContentsTheSame(a, b);
            }
        }).dispatchUpdatesTo(this);
    }

    protected T getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
