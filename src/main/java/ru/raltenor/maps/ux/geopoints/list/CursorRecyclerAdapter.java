package ru.raltenor.maps.ux.geopoints.list;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor.
 */
public abstract class CursorRecyclerAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

	/**
	 * True only while a non-null cursor is set; swapCursor keeps it in step, and getItemCount
	 * reports 0 whenever it is false.
	 */
	private boolean cursorValid;
	private Cursor cursor;
	private DataSetObserver observer;

	public CursorRecyclerAdapter(Cursor aCursor) {
		this(aCursor, null);
	}

	public CursorRecyclerAdapter(Cursor aCursor, DataSetObserver observer) {
		cursor = aCursor;
		cursorValid = aCursor != null;
		this.observer = observer;
		if (cursor != null && this.observer != null) {
			cursor.registerDataSetObserver(this.observer);
		}
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public int getItemCount() {
		int count = 0;
		if (cursorValid && cursor != null) {
			count += cursor.getCount();
		}
		return count;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// no implementation here.
	}

	@Override
	public void onViewAttachedToWindow(V holder) {
		// Rows are bound here on attach, not in onBindViewHolder, which does nothing, so a holder
		// is refreshed each time it comes back on screen.
		if (!cursorValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		final int position = holder.getAdapterPosition();
		// A closed cursor is skipped without error, and the holder keeps whatever it showed
		// before.
		if (!cursor.isClosed()) {
			// The shared cursor must sit on this holder's row before bindCursor reads it.
			if (!cursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			bindCursor(holder, cursor);
		}
	}


	public abstract void bindCursor(V viewHolder, Cursor cursor);

	/**
	 * Change the underlying cursor to a new cursor. If there is an existing
	 * observer attached to the previous cursor it will be unregistered.
	 *
	 * @param aCursor
	 *            The new cursor to be used
	 */
	public void changeCursor(Cursor aCursor) {
		Cursor old = swapCursor(aCursor);
		if (old != null) {
			old.close();
		}
	}

	/**
	 * Swap in a new Cursor, returning the old Cursor. Does not close the old
	 * Cursor.
	 *
	 * @param newCursor
	 *            The new cursor to be used.
	 * @return Returns the previously set Cursor, or null if there was not one.
	 *         If the given new Cursor is the same instance is the previously
	 *         set Cursor, null is also returned.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Returning null for the same instance stops changeCursor from closing the cursor that is
		// still in use.
		if (newCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		// The observer moves from the old cursor to the new one, so only the current cursor ever
		// notifies it.
		if (oldCursor != null && observer != null) {
			oldCursor.unregisterDataSetObserver(observer);
		}
		cursor = newCursor;
		if (cursor != null) {
			if (this.observer != null) {
				cursor.registerDataSetObserver(this.observer);
			}

			cursorValid = true;
		} else {
			cursorValid = false;
		}

		return oldCursor;
	}
}
