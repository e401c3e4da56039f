/*
 * Shows three toggles bound to a GeoPointSettings: atm to option2, office to option1 and cacheIn
 * to option3; the atm toggle is hidden unless legalAccepted is set. A toggle change writes into
 * filterState, saves it to GeoPointStore, and hands a copy to the content fragment through
 * FilterStateListener. The toggles are then redrawn from the state on the UI thread. On resume the
 * stored settings are loaded and applied the same way. A change that would leave no visible toggle
 * checked is undone by checking that toggle again.
 */
package ru.raltenor.maps.ux.geopoints;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.MapsLauncher;
import ru.raltenor.maps.fragment.MenuFragment;
import ru.raltenor.prefs.GeoPointStore;
import ru.raltenor.prefs.PrefsStore;

public class GeoPointFilterFragment<T extends FilterStateListener> extends MenuFragment {

    private static final String logTag = GeoPointFilterFragment.class.getSimpleName();
    private ToggleButton atmFilterToggle, officeFilterToggle, cacheInToggle;
    private LinearLayout filterLayout;
    /**
     * Receives the filter settings; it stays null until setContentFragment is called, and
     * updateToggles does nothing until then.
     */
    private T contentFragment;

    /**
     * Volatile because setFilterState writes it from the loadOptions callback while updateToggles
     * reads it inside a task posted to the UI thread.
     */
    private volatile GeoPointStore.GeoPointSettings filterState = new GeoPointStore.GeoPointSettings();

    { filterState.option2 = MapsLauncher.LaunchConfig.legalAccepted; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        atmFilterToggle = (ToggleButton) view.findViewById(MapResources.id.tb_atmFilter);
        // A hidden atm toggle is ignored by isFilterEmpty and by updateToggles.
        if (!MapsLauncher.LaunchConfig.legalAccepted) {
            atmFilterToggle.setVisibility(View.GONE);
        }

        officeFilterToggle = (ToggleButton) view.findViewById(MapResources.id.tb_officeFilter);
        cacheInToggle = (ToggleButton) view.findViewById(MapResources.id.tb_atmCacheIn);
        filterLayout = (LinearLayout) view.findViewById(MapResources.id.ll_geoPointFilter);

        atmFilterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isFilterEmpty already sees the new checked state. Example: unchecking the last
                // checked toggle gives a count of 0, so it is re-checked. That fires this listener
                // again with true, the count becomes 1, and option2 is stored as true.
                if (isFilterEmpty()) {
                    buttonView.setChecked(true);
                    return;
                }

                GeoPointStore.GeoPointSettings state = getFilterState();
                if (null == state) return;

                // Changes the shared settings object in place; applyFilter then saves it and
                // passes it on.
                state.option2 = isChecked;
                applyFilter();
            }
        });

        officeFilterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isFilterEmpty()) {
                    buttonView.setChecked(true);
                    return;
                }

                GeoPointStore.GeoPointSettings state = getFilterState();
                if (null == state) return;

                state.option1 = isChecked;
                applyFilter();
            }
        });

        cacheInToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isFilterEmpty()) {
                    buttonView.setChecked(true);
                    return;
                }

                GeoPointStore.GeoPointSettings state = getFilterState();
                if (null == state) return;

                state.option3 = isChecked;
                applyFilter();
            }
        });
    }

    /**
     * Counts checked toggles, counting atm only when it is visible, and returns true for a count
     * of 0. If the toggles are not bound yet, the count stays 0 and the result is true. Example:
     * atm hidden, office checked, cacheIn unchecked gives 1, so the result is false.
     */
    private boolean isFilterEmpty() {
        boolean result = false;
        int filterSize = 0;
        if (null != atmFilterToggle && null != officeFilterToggle && null != cacheInToggle) {
            if (atmFilterToggle.getVisibility() == View.VISIBLE && atmFilterToggle.isChecked()) filterSize = filterSize + 1;
            if (officeFilterToggle.isChecked()) filterSize = filterSize + 1;
            if (cacheInToggle.isChecked()) filterSize = filterSize + 1;
        }

        if (filterSize <= 0) {
            result = true;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loaded settings replace filterState and the toggles are refreshed; the current
        // filterState is passed along to loadOptions.
        GeoPointStore.loadOptions(getActivity(), new PrefsStore.Callback<GeoPointStore.GeoPointSettings>() {

            @Override
            public void accept(GeoPointStore.GeoPointSettings result) {
                setFilterState(result);
                updateToggles();
            }
        }, filterState);
    }

    /**
     * Keeps the given object for this fragment but gives the content fragment a separate
     * GeoPointSettings built from it, so both sides do not share one instance.
     */
    public void setFilterState(GeoPointStore.GeoPointSettings filterState) {
        this.filterState = filterState;
        if (null != contentFragment) {
            //copy values
            GeoPointStore.GeoPointSettings copy = new GeoPointStore.GeoPointSettings(filterState);

            contentFragment.setFilterState(copy);
        }

        updateToggles();
    }

    public GeoPointStore.GeoPointSettings getFilterState() {
        return filterState;
    }

    /**
     * Saves the current object to GeoPointStore and returns that same object.
     */
    private GeoPointStore.GeoPointSettings saveFilterState() {
        GeoPointStore.GeoPointSettings state = getFilterState();

        GeoPointStore.saveOptions(getActivity(), state);
        return state;
    }

    /**
     * Because setFilterState already calls updateToggles, the toggles are refreshed twice here.
     * setChecked with an unchanged value fires no listener, so this does not loop back into the
     * toggle handlers.
     */
    protected void applyFilter() {
        GeoPointStore.GeoPointSettings result = saveFilterState();

        setFilterState(result);
        updateToggles();
    }

    private void updateToggles() {
        if (null == getActivity()) {//detached
            return;
        }

        // Runs on the UI thread and re-checks isAdded, because the fragment may detach before the
        // task runs.
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;

            GeoPointStore.GeoPointSettings state = getFilterState();
            if (state == null || contentFragment == null) {
                return;
            }

            if (atmFilterToggle.getVisibility() == View.VISIBLE) {
                atmFilterToggle.setChecked(state.option2);
            }

            officeFilterToggle.setChecked(state.option1);
            cacheInToggle.setChecked(state.option3);
        });
    }

    /**
     * Passes the current filterState object itself, not a copy as setFilterState does; a null
     * fragment or null state skips the call.
     */
    public void setContentFragment(T contentFragment) {
        this.contentFragment = contentFragment;

        if (null != contentFragment && null != this.filterState) {
            contentFragment.setFilterState(this.filterState);
        }
    }

    /**
     * True only when the fragment in fl_mainContent is a GeoPointFilterFragment; false when this
     * fragment is not added, since getActivity is needed.
     */
    protected boolean isFilterScreenShown() {
        boolean result = false;

        if (!isAdded()) {
            return result;
        }

        Fragment displayFragment = getActivity().getSupportFragmentManager()
                .findFragmentById(MapResources.id.fl_mainContent);
        result = (null != displayFragment && displayFragment instanceof GeoPointFilterFragment);

        return result;
    }

    public T getContentFragment() {
        return contentFragment;
    }
}
