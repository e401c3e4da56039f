/*
 * Shows geo points from a cursor in a RecyclerView. The base leaves onBindViewHolder empty and
 * binds when a holder is attached: it moves the cursor to the holder's position and calls
 * bindCursor, which reads a GeoPoint from that row, wires the row click to the listener and hands
 * the point to the holder with the two show flags.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.providers.adapters.EntityAdapter;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;

class GeoPointAdapter extends CursorRecyclerAdapter {

	private OnPointClickListener clickListener;

	private boolean showStatus;

	private boolean showIndicator;

	private final TableMapper converter = new EntityAdapter(GeoPoint.class);

	public GeoPointAdapter(Cursor aCursor) {
		super(aCursor);
	}

	public void setClickListener(OnPointClickListener listener) {
		this.clickListener = listener;
	}

	public void setShowIndicator(boolean showIndicator) {
		this.showIndicator = showIndicator;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}

	@Override
	public GeoPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	public GeoPointViewHolder newViewHolder(ViewGroup parent, int viewType) {
		// inflate XML branch
		View view = LayoutInflater.from(parent.getContext()).inflate(MapResources.layout.raltenor_maps_list_geo_point, parent, false);

		// create ViewHolder to keep reference to inflated views
		return new GeoPointViewHolder(view);
	}

	@Override
	public void bindCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		bindViewHolder((GeoPointViewHolder)viewHolder, cursor);
	}

	public void bindViewHolder(GeoPointViewHolder holder, Cursor cursor) {

		// Reads whichever row getCursor() is on, relying on the base having just moved it there;
		// the parameter is the same cursor.
		final GeoPoint point = (GeoPoint) converter.readNew(getCursor());

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener field is read at click time, so a listener set after binding still
				// receives clicks for this row's point.
				if (clickListener != null) {
					clickListener.onPointClick(point);
				}
			}
		});

		holder.bind(point, showStatus, showIndicator);
	}

	@Override
	public void setHasStableIds(boolean hasStableIds) {
		// The argument is ignored, so stable ids are always on.
		super.setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		// Moves the shared cursor as a side effect; the id is the hash of column 0's text, or 0
		// with no cursor or an out-of-range position.
		if (getCursor() != null && getCursor().moveToPosition(position)) {
			return getCursor().getString(0).hashCode();
		}

		return 0;
	}

	interface OnPointClickListener {

		void onPointClick(GeoPoint point);
	}
}
