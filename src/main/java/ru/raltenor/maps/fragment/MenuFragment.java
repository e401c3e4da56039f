/*
 * Gives a plain screen fragment the same popup options menu as BaseMenuFragment by passing every
 * lifecycle and menu call to an OptionsMenuHelper, with debug logging on resume and pause.
 * createMenu and prepareMenu are empty defaults.
 */
package ru.raltenor.maps.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.raltenor.base.fragment.ScreenFragment;
import ru.raltenor.util.Logger;

public class MenuFragment extends ScreenFragment implements OptionsMenuHelper.MenuCallback {

    private OptionsMenuHelper helper = new OptionsMenuHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        helper.onResume();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        helper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreateOptionsMenu(Menu fakeMenu, MenuInflater inflater) {
        helper.onCreateOptionsMenu(fakeMenu, inflater);
        super.onCreateOptionsMenu(fakeMenu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the "more" item is reported as handled. Any other id returns false.
        return helper.onOptionsItemSelected(item);
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void prepareMenu(Menu menu) {

    }

}
