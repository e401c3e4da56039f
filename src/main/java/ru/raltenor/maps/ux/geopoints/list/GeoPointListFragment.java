/*
 * Holds a list of geo points inside a container layout and manages the options menu around it.
 * newInstance stores the filter, origin point and the two id arrays as arguments, onCreate reads
 * them back into fields, and onViewCreated passes the same values, with the click listener, to a
 * new GeoPointsListFragment. The map menu item stays visible only on the filter screen with a
 * location available, and selecting it is forwarded to a NoOpClickListener.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.geopoints.GeoPointBaseFragment;
import ru.raltenor.maps.ux.geopoints.GeoPointFilterFragment;

/**
 * Container screen that builds a GeoPointsListFragment from its own arguments and places it into
 * fl_listFragmentContent.
 */
public class GeoPointListFragment extends GeoPointFilterFragment<GeoPointsListFragment> {

	/**
	 * The class name prefixes every argument key below, keeping them apart from keys other classes
	 * put in the same Bundle.
	 */
	private static final String TAG = GeoPointListFragment.class.getSimpleName();

	/**
	 * Точка для поиска ближайших объектов
	 */
	private static final String EXTRA_GEO_POINT_ROW = TAG + "::extra_geo_point_row";

    /**
     *  Фильтр
     */
    private static final String EXTRA_FILTER = TAG + "::extra_filter";

	/**
	 * Набор идентификаторов банкоматов
	 */
	private static final String EXTRA_ATM_IDS = TAG + "::extra_atm_ids";

	/**
	 * Набор идентификаторов офисов
	 */
	private static final String EXTRA_OFFICE_IDS = TAG + "::extra_office_ids";

    private GeoPointsListFragment.GeoPointClickListener clickListener;
	private GeoPoint geoPoint;
	private String filter;
	private long[] atmIds;
	private long[] officeIds;

	public static GeoPointListFragment newInstance(String filter, GeoPoint point, long[] atmIds, long[] officeIds) {
		GeoPointListFragment fragment = new GeoPointListFragment();
		fragment.setArguments(createArguments(filter, point, atmIds, officeIds));
		return fragment;
	}

	public GeoPointsListFragment.GeoPointClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(GeoPointsListFragment.GeoPointClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Null values are left out of the bundle, so onCreate leaves the matching field null; for
	 * example, arguments for (null, point, null, null) hold only the point key.
	 */
	protected static Bundle createArguments(String filter, GeoPoint point, long[] atmIds, long[] officeIds) {
		Bundle arguments = new Bundle();
		if (point != null) {
			arguments.putSerializable(EXTRA_GEO_POINT_ROW, point);
		}
		if (filter != null) {
			arguments.putString(EXTRA_FILTER, filter);
		}
		if (atmIds != null) {
			arguments.putLongArray(EXTRA_ATM_IDS, atmIds);
		}
		if (officeIds != null) {
			arguments.putLongArray(EXTRA_OFFICE_IDS, officeIds);
		}
		return arguments;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turns on options menu callbacks for this fragment, which onOptionsItemSelected depends
		// on.
		setHasOptionsMenu(true);

		// The framework keeps arguments across recreation, so the fields are rebuilt from them on
		// every onCreate rather than from savedInstanceState.
		Bundle arguments = getArguments();
		if (arguments != null) {
            if (arguments.containsKey(EXTRA_FILTER)) {
                filter = arguments.getString(EXTRA_FILTER);
            }
			if (arguments.containsKey(EXTRA_GEO_POINT_ROW)) {
				geoPoint = (GeoPoint) arguments.getSerializable(EXTRA_GEO_POINT_ROW);
			}
			if (arguments.containsKey(EXTRA_ATM_IDS)) {
				atmIds = arguments.getLongArray(EXTRA_ATM_IDS);
			}
			if (arguments.containsKey(EXTRA_OFFICE_IDS)) {
				officeIds = arguments.getLongArray(EXTRA_OFFICE_IDS);
			}
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(MapResources.layout.raltenor_maps_fragment_geo_point_list_container, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new content fragment is built each time the view is created, in place of one restored
		// with it. The listener must be set before then, because setClickListener on this fragment
		// afterwards does not reach the content fragment already added.
		setContentFragment(GeoPointsListFragment.newInstance(filter, geoPoint, atmIds, officeIds));

		android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		getContentFragment().setClickListener(getClickListener());
		// replace removes whatever fragment the container already holds, so a content fragment
		// restored by the child manager is dropped in favour of the new one.
		transaction.replace(MapResources.id.fl_listFragmentContent, getContentFragment());

		transaction.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void createMenu(Menu menu, MenuInflater inflater) {
		super.createMenu(menu, inflater);
		// This class's menu file is inflated only on the filter screen, and its map item is then
		// hidden when no location is available.
		if (isFilterScreenShown()) {
			inflater.inflate(MapResources.menu.legal_menu_geo_points_list, menu);

			if (!GeoPointBaseFragment.isLocationAvailable(getActivity())) {
				menu.findItem(MapResources.id.menu_geoPointListMap).setVisible(false);
			}
		} else {
			// On this path this class's menu was not inflated, so the item exists only if the
			// super call added it, and findItem returns null otherwise.
			MenuItem item = menu.findItem(MapResources.id.menu_geoPointListMap);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == MapResources.id.menu_geoPointListMap) {

			// The map item is always reported as handled; only a NoOpClickListener gets showMap().
			if (clickListener instanceof GeoPointsListFragment.NoOpClickListener) {
				((GeoPointsListFragment.NoOpClickListener) clickListener).showMap();
			}

			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
