/*
 * Hosts the offices and ATMs screen, a container that swaps child screens (init, list, map, ATM or
 * office details) in the activity's fl_mainContent slot. After its view is created it shows the
 * init screen while InitVersionPrefs says init is required, and the list otherwise. A local
 * broadcast receiver, active between onResume and onPause, moves to content when init completes
 * and rebuilds the list on a filter update. List and map taps share getPointListener and
 * createMapListener: details screens are added on the back stack, while list and map switches
 * replace the slot without one. The menu's search view feeds SearchHelper once a first non-empty
 * query has armed searchActive.
 */
package ru.raltenor.maps.ux.geopoints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.raltenor.base.receiver.LocalReceiver;
import ru.raltenor.maps.R;
import ru.raltenor.maps.prefs.InitVersionPrefs;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.permission.LocationActivity;
import ru.raltenor.maps.ui.SearchHelper;
import ru.raltenor.maps.ux.geopoints.list.GeoPointsListFragment.GeoPointClickListener;
import ru.raltenor.maps.ux.geopoints.list.GeoPointsListFragment.NoOpClickListener;
import ru.raltenor.maps.ux.geopoints.list.GeoPointListFragment;
import ru.raltenor.maps.ux.geopoints.map.GeoPointMapFragment;
import ru.raltenor.maps.ux.geopoints.map.GeoPointsMapFragment;
import ru.raltenor.maps.ux.geopoints.office.AtmDetailsArgs;
import ru.raltenor.maps.ux.geopoints.office.AtmDetailsFragment;
import ru.raltenor.maps.ux.geopoints.office.AtmDetailsFragment.RouteLauncher;
import ru.raltenor.maps.ux.geopoints.office.ImageDialogFragment;
import ru.raltenor.maps.ux.geopoints.office.OfficeDetailsFragment;
import ru.raltenor.maps.ux.geopoints.office.OfficeDetailsFragment.NoOpRouteHandler;
import ru.raltenor.util.ArrayUtils;
import ru.raltenor.util.LocationUtils;
import ru.raltenor.util.Logger;

public class GeoPointsFragment extends GeoPointBaseFragment {
    private static final String TAG = GeoPointsFragment.class.getSimpleName();
    private GeoPointListFragment listFragment;
    private LocalReceiver receiver;
    private Fragment currentFragment = null;

    public GeoPointsFragment() {
    }

    /**
     * Creates an instance with no query, point or id filters.
     */
    public static Fragment newInstance() {
        return create(null, null, null, null);
    }

    /**
     * Puts the filters into the arguments before the fragment is attached. onClusterSelected also
     * uses this to open a nested copy limited to a cluster's ids.
     */
    public static Fragment create(String query, GeoPoint point, long[] atmIds, long[] officeIds) {
        GeoPointsFragment fragment = new GeoPointsFragment();
        Bundle args = createArguments(query, point, atmIds, officeIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(R.string.ofisy_i_bankomaty);

        setRefreshEnabled(false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.raltenor_maps_fragment_geo_point_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
        showProgress();
        // Chooses between the init screen and the list from a stored flag. Later, onResume and the
        // receiver move from the init screen to content.
        if (InitVersionPrefs.isInitRequired(getActivity())) {
            this.showInitFragment();
        } else {
            this.showContent();
        }
    }

    /**
     * Calls the base showContent rather than the override, so the content area is revealed without
     * building a list. The init fragment then replaces the slot without a back stack entry.
     */
    public void showInitFragment() {
        super.showContent();
        this.showFragment(GeoPointInitFragment.newInstance(), false);
    }

    @Override
    public void showContent() {
        super.showContent();
        // Every call builds a fresh list from the current query and filters and replaces whatever
        // is in the slot. listFragment and currentFragment then point to that new list.
        this.listFragment = GeoPointListFragment.newInstance(this.getQuery(), this.getGeoPoint(), this.getAtmIds(), this.getOfficeIds());
        this.listFragment.setClickListener(this.getPointListener());
        currentFragment = listFragment;
        // After the slot is replaced, the host activity is cast to LocationActivity to request
        // location, so this fragment must be hosted by one.
        this.showFragment(this.listFragment, false);
        ((LocationActivity) getActivity()).requestLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so broadcasts sent while
        // paused are not handled: an init completed meanwhile is found here.
        registerReceiver();
        // showContent runs only while the slot still holds the init fragment, so a list that the
        // receiver already showed is not rebuilt.
        if (getCurrentFragment() instanceof GeoPointInitFragment && !InitVersionPrefs.isInitRequired(getActivity())) {
            showContent();
        }
    }

    @Override
    public void onPause() {
        // Unregistering comes before super.onPause, mirroring the registration in onResume.
        unregisterReceiver();
        super.onPause();
    }

    private void registerReceiver() {
        Logger.debug(TAG, "bindBroadcastReceiver");
        // The receiver is created once and reused. Each resume registers it again with a new
        // filter for the two actions.
        if (receiver == null) {
            receiver = new LocalReceiver() {
                @Override
                public void handleIntent(Context context, Intent intent) {
                    if (intent != null) {
                        // A filter update rebuilds the list only when the slot holds something
                        // else, such as a map or a details screen. A list that is already shown is
                        // not replaced.
                        if (intent.getAction().equals("action_update_filter")) {
                            if (!(getCurrentFragment() instanceof GeoPointListFragment)) {
                                listFragment = GeoPointListFragment.newInstance(getQuery(), getGeoPoint(), getAtmIds(), getOfficeIds());
                                listFragment.setClickListener(getPointListener());
                                showFragment(listFragment, false);
                            }
                        } else if (intent.getAction().equals("ACTION_GEO_POINT_INIT_BROADCAST")) {
                            // Only an init broadcast that carries EXTRA_INIT_COMPLETE switches to
                            // content. Other init broadcasts are ignored.
                            if (intent.hasExtra("EXTRA_INIT_COMPLETE")) {
                                showContent();
                            }
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_filter");
        filter.addAction("ACTION_GEO_POINT_INIT_BROADCAST");
        LocalReceiver.register(getActivity(), receiver, filter);
    }

    private void unregisterReceiver() {
        // Covers onPause running before any registration. The field is kept, so the next onResume
        // reuses the same receiver.
        if (receiver != null) {
            LocalReceiver.unregister(getActivity(), receiver);
        }
        Logger.debug(TAG, "unbindBroadcastReceiver");
    }

    @Override
    protected void onFilterStateChanged() {
        // NOP
    }

    @Override
    public void onLoadStarted() {
        // Not use
    }

    private SearchView searchView;

    /**
     * Returns the empty string until createMenu has found the search view, so list and map
     * fragments built before that get an empty query.
     */
    public String getQuery() {
        return searchView != null ? searchView.getQuery().toString() : "";
    }

    /**
     * Set by the query listener after the first non-empty text. createMenu reads it and resets it,
     * so the search view reopens expanded once after the menu is rebuilt.
     */
    private boolean searchActive = false;

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.createMenu(menu, inflater);
        inflater.inflate(R.menu.legal_menu_geo_points, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_geo_point_search);
        // The search item is visible only while the slot holds a GeoPointFilterFragment.
        if (getCurrentFragment() instanceof GeoPointFilterFragment) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Re-expands the search view when the menu is rebuilt during an active search. Otherwise
        // the keyboard is hidden.
        if (searchItem.isVisible() && searchActive) {
            searchView.onActionViewExpanded();
        } else {
            hideKeyboard();
        }
        // Because of this reset, after each menu rebuild the next non-empty text only arms the
        // flag again. SearchHelper receives queries from the text after that.
        searchActive = false;
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        // searchView stays null until createMenu has run. On every prepare the listener is
        // replaced, bound to a new SearchHelper.
        if (this.searchView != null) {
            final SearchHelper searchHelper = new SearchHelper(getActivity());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return handleQuery(query);
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return handleQuery(query);
                }

                // While inactive, a non-empty query only sets searchActive and reports the event
                // as unhandled. For example, typing "a" and then "ab" sends only "ab" to
                // applyQuery. Once active, every query, empty ones included, goes to SearchHelper
                // and is reported as handled.
                private boolean handleQuery(String query) {
                    boolean handled = true;
                    if (searchActive) {
                        searchHelper.applyQuery(query);
                    } else {
                        if (!TextUtils.isEmpty(query) && query.length() > 0) {
                            searchActive = true;
                        }
                        handled = false;
                    }
                    return handled;
                }
            });
        }
    }

    private GeoPointClickListener pointListener;
    // =============================================================================

    /** Откроем детальную вкладку по тапу на элемент списка */
    private GeoPointClickListener getPointListener() {
        // Created lazily and cached, so every list built here, including those from showList and
        // the receiver, shares one listener.
        if (pointListener == null) {
            this.pointListener = new NoOpClickListener() {
                @Override
                public void onGeoPointClick(GeoPoint geoPoint) {
                    // The details arguments carry the whole tapped point. isAtm and isOffice pick
                    // the screen, and each screen gets its own route callback.
                    AtmDetailsArgs args = new AtmDetailsArgs();
                    args.geoPoint = geoPoint;
                    Fragment detailsFragment = null;
                    if (args.isAtm()) {
                        detailsFragment = AtmDetailsFragment.newInstance(args);
                        ((AtmDetailsFragment) detailsFragment).setLauncher(new NavigateListener());
                    } else if (args.isOffice()) {
                        detailsFragment = OfficeDetailsFragment.newInstance(args);
                        ((OfficeDetailsFragment) detailsFragment).setRouteHandler(new PointActionListener());
                    }
                    Fragment current = GeoPointsFragment.this.getShownFragment();
                    // If the shown fragment is already of the chosen details class, nothing new is
                    // stacked, so repeated taps do not pile up duplicate screens.
                    if (current == null || !current.getClass().equals(detailsFragment.getClass())) {
                        // Не очищаем индекс, что бы на него можно было вернуть
                        GeoPointsFragment.this.showFragment(detailsFragment, true);
                    }
                }

                @Override
                public void showMap() {
                    // Swaps the list for a map fragment whose balloon callbacks come from
                    // createMapListener, without a back stack entry.
                    Fragment mapFragment = GeoPointMapFragment.newInstance(GeoPointsFragment.this.getQuery(), GeoPointsFragment.this.getGeoPoint(), GeoPointsFragment.this.getAtmIds(),
                            GeoPointsFragment.this.getOfficeIds());
                    ((GeoPointMapFragment) mapFragment).setMapListener(GeoPointsFragment.this.createMapListener());
                    GeoPointsFragment.this.showFragment(mapFragment, false);
                }
            };
        }
        return this.pointListener;
    }

    // =============================================================================

    /** Задаем поведение карты при клике на точку или выделении кластера. */
    public GeoPointsMapFragment.BalloonCallbacks createMapListener() {
        // Mirrors the list listener. A point opens details on the back stack, a cluster opens a
        // nested container limited to its ids, and showList swaps the slot back to a list.
        return new GeoPointsMapFragment.NoOpCallbacks() {
            @Override
            public void onPointSelected(Context context, Long atmId, Long officeId) {
                // Unlike the list path, these arguments carry only the ids, and either atmId or
                // officeId may be null.
                AtmDetailsArgs args = new AtmDetailsArgs();
                args.atmId = atmId;
                args.officeId = officeId;
                Fragment detailsFragment = null;
                if (args.isAtm()) {
                    detailsFragment = AtmDetailsFragment.newInstance(args);
                    ((AtmDetailsFragment) detailsFragment).setLauncher(new NavigateListener());
                } else if (args.isOffice()) {
                    detailsFragment = OfficeDetailsFragment.newInstance(args);
                    ((OfficeDetailsFragment) detailsFragment).setRouteHandler(new PointActionListener());
                }

                Fragment current = GeoPointsFragment.this.getShownFragment();
                if (current == null || !current.getClass().equals(detailsFragment.getClass())) {
                    // Сохраняем индекс, что бы можно было вернуться
                    GeoPointsFragment.this.showFragment(detailsFragment, true);
                }
            }

            @Override
            public void onClusterSelected(Context context, List<Long> atmIds, List<Long> officeIds) {
                // The cluster's id lists become long arrays via ArrayUtils.toLongArray with its
                // flag set to true. They are given to a new container with no query or point,
                // which addFragment shows under a title formatted with ArrayUtils.totalSize of
                // both lists.
                Fragment clusterFragment = GeoPointsFragment.create(null, null, ArrayUtils.toLongArray(atmIds, true), ArrayUtils.toLongArray(officeIds, true));
                String title = GeoPointsFragment.this.getString(R.string.bankomaty_i_oficy_x, ArrayUtils.totalSize(atmIds, officeIds));
                GeoPointsFragment.this.addFragment(clusterFragment, title);
            }

            @Override
            public void onMapRefreshed(Activity activity) {
                super.onMapRefreshed(activity);
            }

            @Override
            public void onLoadFinished(Activity activity) {
                super.onLoadFinished(activity);
            }

            @Override
            public void showList() {
                // Uses the shared point listener, so taps in this list behave as in the first one.
                Fragment listFragment = GeoPointListFragment.newInstance(GeoPointsFragment.this.getQuery(), GeoPointsFragment.this.getGeoPoint(), GeoPointsFragment.this.getAtmIds(), GeoPointsFragment.this.getOfficeIds());
                ((GeoPointListFragment) listFragment).setClickListener(GeoPointsFragment.this.getPointListener());
                GeoPointsFragment.this.showFragment(listFragment, false);
            }
        };
    }

    private Fragment getCurrentFragment() {
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Refreshes the cached currentFragment from the activity's fragment manager on each call.
        // It therefore reflects what occupies the slot now, not what this class last showed.
        currentFragment = fragmentManager.findFragmentById(R.id.fl_mainContent);
        return currentFragment;
    }

    public Fragment getShownFragment() {
        // Same lookup as getCurrentFragment but without updating the cache. It uses the activity's
        // manager, not the child manager, so it sees whatever occupies fl_mainContent.
        return getActivity().getSupportFragmentManager() != null ? getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_mainContent) : null;
    }

    private void showFragment(Fragment fragment, boolean backStack) {
        // Skips the transaction when the fragment is not attached, for example when a broadcast or
        // callback arrives after detach, since getActivity may then return null.
        if (!this.isAdded()) {
            return;
        }

        String name = fragment.getClass().getSimpleName();
        final FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        // Back-stacked screens are added over the current one, so Back pops to it with its state
        // intact. Other screens replace the slot. The class's simple name serves as both the tag
        // and the back stack name.
        if (backStack) {
            t.add(R.id.fl_mainContent, fragment, name);
            t.addToBackStack(name);
        } else {
            t.replace(R.id.fl_mainContent, fragment, name);
        }
        // commit runs asynchronously, so findFragmentById may still return the previous fragment
        // right after this call.
        t.commit();
    }

    // =============================================================================

    public class PointActionListener extends NoOpRouteHandler {
        /**
         * Office details callbacks: an image tap opens ImageDialogFragment at the tapped position
         * in the image array. A route request starts a directions intent built from the point's
         * coordinates.
         */
        @Override
        public void onImageClick(long pointId, int position, String[] images, String title) {
            ImageDialogFragment.showDialog(GeoPointsFragment.this.getFragmentManager(), pointId, position, images, title);
        }

        @Override
        public void openRoute(Context context, GeoPoint geoPoint, String title) {
            // Latitude and longitude are passed as strings via String.valueOf, and the intent is
            // started from the caller's context.
            Intent intent = LocationUtils.createDirectionsIntent(context, String.valueOf(geoPoint.latitude), String.valueOf(geoPoint.longitude), title);
            context.startActivity(intent);
        }
    }

    public class NavigateListener implements RouteLauncher {
        @Override
        public void launchRoute(Context context, GeoPoint geoPoint, String title) {
            // A null point starts nothing. Otherwise it builds the same directions intent as
            // PointActionListener.
            if (geoPoint != null) {
                Intent intent = LocationUtils.createDirectionsIntent(context, String.valueOf(geoPoint.latitude), String.valueOf(geoPoint.longitude), title);
                context.startActivity(intent);
            }
        }
    }
}
