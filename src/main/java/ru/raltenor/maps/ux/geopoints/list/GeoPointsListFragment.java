/*
 * Lists ATMs and offices in a RecyclerView, filtered by search text, ATM and office ids, a geo
 * point and stored filter options. rebuildQuery turns these into a GeoPointQuery. requestLoad or
 * onReload hands it to GeoPointListPresenter, and the rows come back in onResult. The first cursor
 * goes into GeoPointAdapter directly; later ones are diffed against a copy of the shown cursor on
 * a background executor, then applied on the main thread. Location, status-finish and filter
 * broadcasts, and option changes, each schedule a debounced load, and the age of the status data
 * decides whether status filters and row indicators apply.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.receiver.LocalReceiver;
import ru.raltenor.maps.MapsLauncher;
import ru.raltenor.maps.R;
import ru.raltenor.maps.fragment.LocationFragment;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.GeoPointOrderUpdateService;
import ru.raltenor.maps.services.GeoPointStatusUpdateService;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.maps.ux.dialog.MessageDialogs;
import ru.raltenor.maps.ux.geopoints.FilterStateListener;
import ru.raltenor.format.DateFormats;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.prefs.GeoPointStore.GeoPointSettings;

public class GeoPointsListFragment extends LocationFragment implements GeoPointListView, FilterStateListener {
    private static final String TAG = GeoPointsListFragment.class.getSimpleName();
    /**
     * One key set serves both the fragment arguments and the saved state, each key prefixed with
     * the class name.
     */
    private static final String EXTRA_ATM_IDS = TAG + "::extra_atm_ids";
    private static final String EXTRA_OFFICE_IDS = TAG + "::extra_office_ids";
    private static final String EXTRA_GEO_POINT = TAG + "::extra_geo_point_row";
    private static final String EXTRA_FILTER = TAG + "::extra_filter";
    private static final String EXTRA_ITEM_POSITION = TAG + "::extra_item_position";
    /**
     * Set only in onCreate from saved state or arguments; every rebuildQuery passes them into the
     * query.
     */
    private long[] atmIds;
    private long[] officeIds;
    private GeoPoint geoPoint;
    /**
     * Search text. The receiver replaces it on each action_update_filter broadcast and then
     * rebuilds the query.
     */
    private String filter;
    /**
     * Null until the first onViewCreated. onResult and refreshItems use it without a check, so
     * results must not arrive before the view exists.
     */
    private GeoPointAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * The current query, read by requestLoad, onReload and getQuery; rebuilt after every filter,
     * option or status-availability change.
     */
    private GeoPointQuery query;
    /**
     * Set when a load or refresh is handed to the presenter and cleared only in onResult, so at
     * most one request is outstanding at a time.
     */
    private boolean requested = false;
    /**
     * Written from the options callback and from setFilterState, which may run off the main
     * thread. Volatile makes a newly assigned reference visible to other threads.
     */
    private volatile GeoPointStore.GeoPointSettings filterState = new GeoPointStore.GeoPointSettings();
    /**
     * The availability flags last pushed to the adapter; refreshItems compares fresh values
     * against them to skip redundant rebinds.
     */
    private volatile boolean atmStatusShown, officeStatusShown;
    /**
     * warningShown limits the stale-status dialog to one showing. statusUpdated turns true on the
     * first action_update_status_finish broadcast and is never set back to false.
     */
    private boolean warningShown, statusUpdated;
    /**
     * Row count of the last applied cursor. It starts at -1, so the first applyCursor always
     * forces a refresh.
     */
    private int lastCount = -1;
    /**
     * Restored from saved state and used once by applyCursor after the next non-empty load.
     */
    private int scrollPosition = 0;
    /**
     * Runs CursorDiffTask. loadTask tracks only the most recent submission.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private Future loadTask;
    private GeoPointQuery.GeoPointQueryFactory queryFactory;
    /**
     * Main-looper handler through which CursorDiffTask's executor thread hands its result back to
     * the UI.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between load start and load done; requestLoad does nothing while it is set.
     */
    private boolean loading = false;
    private LocalReceiver receiver;
    /**
     * Starts as a no-op, so taps on rows before setClickListener do nothing.
     */
    private GeoPointClickListener clickListener = new NoOpClickListener();
    /**
     * Posted with a delay, so the fragment may have detached by the time it runs.
     */
    private Runnable refreshRunnable = () -> {
        if (isAdded()) {
            requestLoad();
        }
    };

    public GeoPointsListFragment() {
        // Seeds option2 from the launch config's legalAccepted flag before any stored options are
        // loaded.
        filterState.option2 = MapsLauncher.LaunchConfig.legalAccepted;
    }

    @Override
    public Presenter createPresenter() {
        return buildPresenter();
    }

    /**
     * Packs the inputs into arguments, which onCreate reads back as its initial state.
     */
    public static GeoPointsListFragment newInstance(String filter, GeoPoint geoPoint, long[] atmIds, long[] officeIds) {
        GeoPointsListFragment fragment = new GeoPointsListFragment();
        fragment.setArguments(buildArguments(filter, geoPoint, atmIds, officeIds));
        return fragment;
    }

    public boolean isLoading() {
        return loading;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onLoadStart(GeoPointListView.LoadMode mode) {
        // The flag change and the progress view are run through runOnUiThread, so any thread can
        // report the start; nothing happens once the fragment is detached.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GeoPointsListFragment.this.loading = true;
                    showProgress();
                }
            });
        }
    }


    @Override
    public void onLoadDone(GeoPointListView.LoadMode mode) {
        if (isAdded()) {

            getActivity().runOnUiThread(() -> {
                loading = false;
                // RELOAD ends the refresh and FIRST reveals the content; any other mode only
                // clears loading.
                switch (mode) {
                    case RELOAD:
                        stopRefresh();
                        break;
                    case FIRST:
                        showContent();
                        break;
                }
            });
        }
    }

    @Override
    public void onLoadStarted() {
        // Unlike onLoadStart, these set loading directly on the calling thread.
        loading = true;
    }

    @Override
    public void onLoadFinished() {
        loading = false;
    }

    @Override
    public void onResult(CursorResult result) {
        // Interrupting the previous diff makes its callbacks return at once. That task then closes
        // its own new cursor instead of posting it, so an older result cannot replace a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (result != null && result.cursor != null && result.cursor.getCount() > 0) {
            if (isAdded()) {
                // With a cursor already shown, the diff runs on the executor so rows animate. With
                // none, there is nothing to compare: the cursor is swapped in and the list told.
                if (adapter.getCursor() != null) {
                    loadTask = executor.submit(new CursorDiffTask(result.cursor, adapter.getCursor()));
                } else {
                    adapter.changeCursor(result.cursor);
                    adapter.notifyDataSetChanged();
                    applyCursor(result.cursor);
                    onLoadDone(LoadMode.FIRST);
                }
            }
        } else {
            // A null result, a null cursor and a zero-row cursor all end here and show the "not
            // found" message.
            adapter.changeCursor(null);
            if (result != null) result.close();
            showContent();
            showEmptyMessage(R.string.bankomaty_ili_ofisy_ne_naydeny);
            onLoadDone(LoadMode.FIRST);
        }
        // Clearing the flag lets the next requestLoad or onReload go through.
        requested = false;
    }

    /**
     * Runs on the main thread once the adapter holds the cursor. It updates the empty message,
     * restores the scroll position and refreshes the status flags.
     */
    private void applyCursor(Cursor cursor) {
        if (adapter != null) {
            // moveToFirst returns false for an empty cursor.
            if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
                showEmptyMessage(R.string.bankomaty_ili_ofisy_ne_naydeny);
            } else {
                hideEmptyMessage();
                // The saved position is applied once and then zeroed, so later loads do not jump
                // back to it.
                if (scrollPosition > 0) {
                    recyclerView.scrollToPosition(scrollPosition);
                    scrollPosition = 0;
                }
            }
            // A forced refresh happens only when the row count changes. For example, 12 rows
            // followed by 12 rows is not forced, unless an availability flag flipped.
            refreshItems(lastCount != cursor.getCount());
            lastCount = cursor.getCount();
        }
    }

    // Computes the difference between the shown and the new cursor off the main thread.
    private class CursorDiffTask implements Runnable {
        private final Cursor newCursor;
        /**
         * Replaced in the constructor by a MatrixCursor copy that only this task reads.
         */
        private Cursor oldCursor;
        /**
         * Set only when calculateDiff returns normally; read in the finally block and by the
         * posted runnable.
         */
        private DiffUtil.DiffResult diffResult = null;

        private CursorDiffTask(Cursor newCursor, Cursor oldCursor) {
            this.newCursor = newCursor;
            // The shown cursor is copied here, on the main thread: rows bound meanwhile move it,
            // and a newer result closes it.
            MatrixCursor copy = new MatrixCursor(oldCursor.getColumnNames(), oldCursor.getCount());
            // The loop ends when moveToPosition fails. With 3 rows, positions 0, 1 and 2 are
            // copied and position 3 stops it. Every value goes in as a string, so later
            // comparisons are textual.
            for (int row = 0; oldCursor.moveToPosition(row); row++) {
                String[] values = new String[oldCursor.getColumnCount()];
                for (int column = 0; column < values.length; column++) values[column] = oldCursor.getString(column);
                copy.addRow(values);
            }
            this.oldCursor = copy;
        }

        @Override
        public void run() {
            try {
                // Indices come from the new cursor and are used on both, so both cursors must
                // share one column layout.
                final int idColumn = newCursor.getColumnIndex("_id");
                final int distanceColumn = newCursor.getColumnIndex("distanceFromMe");
                final int aliveColumn = newCursor.getColumnIndex("alive");
                final int statusColumn = newCursor.getColumnIndex("officeStatus");

                // calculateDiff moves both cursors for every comparison. The new cursor has not
                // reached the adapter yet and the old one is a private copy, so no other thread
                // moves them meanwhile.
                diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return oldCursor.getCount();
                    }

                    @Override
                    public int getNewListSize() {
                        return newCursor.getCount();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        // Returning true on interrupt, a closed old cursor or a failed move ends
                        // the comparison quickly. An interrupted result is discarded in the
                        // finally block.
                        return Thread.currentThread().isInterrupted() || oldCursor.isClosed() ||
                                !oldCursor.moveToPosition(oldItemPosition) || !newCursor.moveToPosition(newItemPosition) ||
                                columnsEqual(oldCursor, newCursor, idColumn);
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        // Only id, distance, alive and office status are compared. A change in any
                        // other column does not rebind the row.
                        return Thread.currentThread().isInterrupted() || oldCursor.isClosed() ||
                                !oldCursor.moveToPosition(oldItemPosition) || !newCursor.moveToPosition(newItemPosition) ||
                                (columnsEqual(oldCursor, newCursor, idColumn) &&
                                        columnsEqual(oldCursor, newCursor, distanceColumn) &&
                                        columnsEqual(oldCursor, newCursor, aliveColumn) && columnsEqual(oldCursor, newCursor, statusColumn));
                    }
                });
            } finally {
                // An interrupted task never hands its cursor to the adapter, so it closes it here.
                // Otherwise ownership passes to the adapter through changeCursor on the main
                // thread.
                if (Thread.currentThread().isInterrupted()) {
                    closeCursor(newCursor);
                } else {
                    // diffResult stays null only when calculateDiff threw. The exception
                    // propagates after this block.
                    if (diffResult != null) {
                        handler.post(() -> {
                            // The post runs later, so the activity may be finishing by then.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // The cursor is swapped before updates are dispatched, so
                                // rebinding rows reads the new data.
                                adapter.changeCursor(newCursor);
                                diffResult.dispatchUpdatesTo(adapter);
                                applyCursor(newCursor);
                                onLoadDone(LoadMode.FIRST);
                            }
                        });
                    }
                }
            }
        }

        private boolean columnsEqual(Cursor oldCursor, Cursor newCursor, int column) {
            // Values are compared as strings. Two nulls count as equal.
            return TextUtils.equals(oldCursor.getString(column), newCursor.getString(column));
        }

        /**
         * Skips null and already closed cursors, so closing twice is harmless.
         */
        private void closeCursor(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * clickListener is read at click time, so a later setClickListener takes effect without
     * touching the adapter.
     */
    private GeoPointAdapter.OnPointClickListener itemClickListener = point -> clickListener.onGeoPointClick(point);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.ofisy_i_bankomaty);

        // Saved state and arguments share the same keys, so the arguments serve as the initial
        // state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // Each key is read only if present, so a missing key leaves that field's current
            // value.
            if (savedInstanceState.containsKey(EXTRA_FILTER)) {
                this.filter = savedInstanceState.getString(EXTRA_FILTER);
            }
            if (savedInstanceState.containsKey(EXTRA_ATM_IDS)) {
                this.atmIds = savedInstanceState.getLongArray(EXTRA_ATM_IDS);
            }
            if (savedInstanceState.containsKey(EXTRA_OFFICE_IDS)) {
                this.officeIds = savedInstanceState.getLongArray(EXTRA_OFFICE_IDS);
            }
            if (savedInstanceState.containsKey(EXTRA_GEO_POINT)) {
                this.geoPoint = (GeoPoint) savedInstanceState.getSerializable(EXTRA_GEO_POINT);
            }
            if (savedInstanceState.containsKey(EXTRA_ITEM_POSITION)) {
                this.scrollPosition = savedInstanceState.getInt(EXTRA_ITEM_POSITION);
            }
        }
        // Runs after the fields are restored, so the first query already includes them.
        rebuildQuery();
        updateRefreshing(true);
        ((GeoPointListPresenter) getPresenter()).requestOrderUpdate();
        setLocationEnabled(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.raltenor_maps_fragment_geopoints_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.lv_geopointsList);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachScrollListener(recyclerView);
        // The adapter outlives view recreation, so its cursor survives a new view.
        if (adapter == null) {
            adapter = new GeoPointAdapter(null);
            adapter.setClickListener(itemClickListener);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Rebuilds the options menu now that the view exists.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void showEmptyMessage(int messageId) {
        // Does nothing while no adapter is attached. Detaching and reattaching the same adapter
        // makes the list rebuild its views.
        if (recyclerView.getAdapter() != null) {
            emptyView.setText(messageId);
            recyclerView.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void hideEmptyMessage() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are left out, which matches onCreate reading each key only when present.
        if (filter != null) {
            outState.putString(EXTRA_FILTER, filter);
        }
        if (atmIds != null) {
            outState.putLongArray(EXTRA_ATM_IDS, atmIds);
        }
        if (officeIds != null) {
            outState.putLongArray(EXTRA_OFFICE_IDS, officeIds);
        }
        if (geoPoint != null) {
            outState.putSerializable(EXTRA_GEO_POINT, geoPoint);
        }
        // With no visible rows this is RecyclerView.NO_POSITION (-1). applyCursor scrolls only for
        // values above 0, so -1 and 0 both leave the list at the top.
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        outState.putSerializable(EXTRA_ITEM_POSITION, position);
    }

    public GeoPointListPresenter buildPresenter() {
        // The interactor and the presenter both receive this fragment.
        return new GeoPointListPresenter(new GeoPointInteractor(this), this);
    }

    /**
     * Repeated calls within 200 ms collapse into a single requestLoad.
     */
    private void scheduleLoad() {
        // Without a view there is nothing to post on, so the load is dropped rather than queued.
        // Calls at 0, 50 and 120 ms lead to a single requestLoad at 320 ms.
        if (getView() != null) {
            getView().removeCallbacks(refreshRunnable);
            getView().postDelayed(refreshRunnable, 200);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver and starts the status watch. unregisterUpdateReceiver in onPause
        // undoes both.
        registerUpdateReceiver();
        GeoPointStore.loadOptions(getActivity(), result -> {
            // The query is rebuilt only when the stored options differ from the current ones.
            if (filterState == null || !result.equals(filterState)) {
                filterState = result;
                rebuildQuery();
                scheduleLoad();
            }
        }, filterState);
        // A load is scheduled on every resume, even when the options are unchanged.
        scheduleLoad();
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass pause, mirroring registration after super.onResume.
        unregisterUpdateReceiver();
        super.onPause();
    }

    private void registerUpdateReceiver() {
        // The receiver is created once, so the same instance is registered and later unregistered.
        if (receiver == null) {
            receiver = new LocalReceiver() {
                @Override
                public void handleIntent(Context context, Intent intent) {
                    // statusUpdated enables showStatusWarning.
                    if ("action_update_status_finish".equals(intent.getAction())) {
                        statusUpdated = true;
                    }
                    if (intent.hasExtra("extra_filter")) {
                        // Assigns the field, not the local IntentFilter declared further down.
                        filter = intent.getStringExtra("extra_filter");
                        rebuildQuery();
                    }
                    // All three actions schedule a load, including the location and status-finish
                    // broadcasts.
                    if (filterState != null) {
                        scheduleLoad();
                    }
                }

                @Override
                public String toString() {
                    return getClass().getName();
                }
            };
        }

        // This local shadows the filter field for the rest of the method.
        IntentFilter filter = new IntentFilter();
        // SearchHelper.applyQuery sends action_update_filter with extra_filter, which handleIntent
        // reads.
        filter.addAction("action_update_location");
        filter.addAction("action_update_status_finish");
        filter.addAction("action_update_filter");

        LocalReceiver.register(getActivity(), receiver, filter);

        GeoPointStatusUpdateService.startWatch(getActivity());
    }

    private void unregisterUpdateReceiver() {
        if (receiver != null) {
            LocalReceiver.unregister(getActivity(), receiver);
        }
        GeoPointStatusUpdateService.stopWatch(getActivity());
    }

    @Override
    public void onReload() {
        // requested blocks a second refresh until onResult clears it.
        if (!requested && getActivity() != null && isAdded()) {
            requested = true;
            ((GeoPointListPresenter) getPresenter()).refresh(query);
        }
    }

    private void rebuildQuery() {
        // settings stays null when filterState is null, and the query is then built with null
        // settings.
        GeoPointSettings settings = null;
        if (filterState != null) {
            // A copy is made so that masking the status flags leaves filterState untouched. Status
            // filters apply only while status data is recent.
            settings = new GeoPointSettings(filterState);
            // Example: with option4 on but office status stale, the copy has option4 false while
            // filterState keeps true. Once the status is recent and the query is rebuilt, the
            // office status filter applies again.
            settings.option4 = settings.option4 && isOfficeStatusAllowed();
            settings.option5 = settings.option5 && isAtmStatusAllowed();
        }
        //@formatter:off
        query = (queryFactory != null ?
                queryFactory.create(filter, geoPoint, atmIds, officeIds, settings) :
                GeoPointQuery.create(filter, geoPoint, atmIds, officeIds, settings));
        //@formatter:on
    }

    @Override
    public GeoPointQuery getQuery() {
        return query;
    }

    private void requestLoad() {
        // Skipped while a load is running or already requested.
        if (!isLoading() && !requested && getActivity() != null && isAdded()) {
            requested = true;
            ((GeoPointListPresenter) getPresenter()).loadFirst(query);
        }
    }

    public interface GeoPointClickListener {
        /**
         * Receives the GeoPoint of the tapped row.
         */
        void onGeoPointClick(GeoPoint point);
    }

    public static class NoOpClickListener implements GeoPointClickListener {
        @Override
        public void onGeoPointClick(GeoPoint point) {
            // NO-OP
        }

        public void showMap() {
            // NO-OP
        }
    }

    public void setClickListener(GeoPointClickListener listener) {
        // A null listener restores the no-op listener, so clickListener never holds null.
        if (listener != null) {
            clickListener = listener;
        } else {
            clickListener = new NoOpClickListener();
        }
    }


    /**
     * Only non-null values get keys, so onCreate's containsKey checks leave the other fields null.
     */
    protected static Bundle buildArguments(String filter, GeoPoint geoPoint, long[] atmIds, long[] officeIds) {
        Bundle args = new Bundle();
        if (filter != null) {
            args.putString(EXTRA_FILTER, filter);
        }
        // Empty arrays are left out like null ones, so the restored field stays null.
        if (atmIds != null && atmIds.length > 0) {
            args.putLongArray(EXTRA_ATM_IDS, atmIds);
        }
        if (officeIds != null && officeIds.length > 0) {
            args.putLongArray(EXTRA_OFFICE_IDS, officeIds);
        }
        if (geoPoint != null) {
            args.putSerializable(EXTRA_GEO_POINT, geoPoint);
        }
        return args;
    }

    @Override
    public void setFilterState(final GeoPointSettings options) {
        // Equal options are ignored. New options reset warningShown so the warning can show again.
        if (filterState == null || !options.equals(filterState)) {
            filterState = options;
            warningShown = false;
            if (getActivity() != null) {
                // The refresh is forced, so rows rebind and a reload is scheduled. The query
                // itself is rebuilt inside refreshItems, not here.
                getActivity().runOnUiThread(() -> refreshItems(true));
            }
        }
    }

    /**
     * Pushes the current status availability into the adapter, then rebuilds the query and may
     * schedule a reload; with no change it only checks the warning again. Example: force false,
     * atmStatusShown true, ATM status now stale. statusChanged is true, so the adapter turns
     * indicators off and the query drops option5, but no reload is scheduled.
     */
    private void refreshItems(final boolean force) {
        if (isAdded()) {
            boolean atm = isAtmStatusAllowed();
            boolean office = isOfficeStatusAllowed();
            // The adapter is updated when forced, or when either availability flag flipped since
            // the last update.
            boolean statusChanged = force || atm != atmStatusShown || office != officeStatusShown;

            if (statusChanged && getActivity() != null && isAdded()) {
                atmStatusShown = atm;
                officeStatusShown = office;

                adapter.setShowIndicator(atmStatusShown);
                adapter.setShowStatus(officeStatusShown);
                // Rebinds rows so the new indicator and status flags take effect.
                adapter.notifyItemRangeChanged(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)), recyclerView.getChildCount());

                // runOnUiThread runs this at once when already on the main thread and posts it
                // otherwise.
                getActivity().runOnUiThread(() -> {
                    showStatusWarning();
                    rebuildQuery();
                });
                // Only a forced refresh schedules a reload.
                if (force) {
                    scheduleLoad();
                }
            } else {
                getActivity().runOnUiThread(() -> showStatusWarning());
            }
        }
    }

    private boolean isAtmStatusAllowed() {
        // Both checks read a stored status-update time; DateFormats.isRecent decides how old is
        // too old.
        return DateFormats.isRecent(MainPrefs.getAtmStatusUpdateTime(getActivity()));
    }

    private boolean isOfficeStatusAllowed() {
        return DateFormats.isRecent(MainPrefs.getOfficeStatusUpdateTime(getActivity()));
    }

    private void showStatusWarning() {
        // The warning is considered only after a status update has finished and a status filter is
        // on.
        if (statusUpdated && filterState != null && (filterState.option5 || filterState.option4)) {
            // Example: ATM recent, office stale and warningShown false show the dialog and set
            // warningShown. Later, with both recent, warningShown goes back to false.
            // setFilterState also resets it.
            boolean atm = isAtmStatusAllowed();
            boolean office = isOfficeStatusAllowed();
            // Shown once while either status is out of date. It is re-armed when both become
            // recent again.
            if (warningShown || atm && office) {
                if (office && atm) {
                    warningShown = false;
                }
            } else {
                warningShown = true;
                MessageDialogs.showMessageDismiss(getActivity(), getString(R.string.actualnya_informacia_po_statusam_atm_i_oficam_ontsytstvyet));
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isAdded()) {
            // Each location change starts a reorder of the points.
            GeoPointOrderUpdateService.startUpdate(getActivity(), location);
        }
    }
}
