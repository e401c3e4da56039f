/*
 * Wraps a map fragment with an OptionsMenuHelper so its options menu is shown as a popup behind a
 * "more" item. Each lifecycle call is forwarded to the helper, and errors from presenters are
 * reported in a dialog. Subclasses fill the popup by overriding createMenu and prepareMenu.
 */
package ru.raltenor.maps.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.exceptions.EmptyResponseException;
import ru.raltenor.maps.ux.dialog.MessageDialogs;
import ru.raltenor.util.Logger;

public abstract class BaseMenuFragment<P extends Presenter> extends BaseMapFragment<P> implements OptionsMenuHelper.MenuCallback {

    /**
     * The helper casts this fragment to MenuCallback in its constructor, and this class meets that
     * by implementing the interface.
     */
    private OptionsMenuHelper helper = new OptionsMenuHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
    }

    public Menu getMenu() {
        return helper.getMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    public void onPause() {
        // The helper hides the popup and detaches the fragment before the base class pauses.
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
        // The helper builds the popup and adds items that require an action button to the toolbar
        // menu before the base class sees that menu.
        helper.onCreateOptionsMenu(fakeMenu, inflater);
        super.onCreateOptionsMenu(fakeMenu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onOptionsItemSelected(item);
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void prepareMenu(Menu menu) {

    }

    /**
     * An EmptyResponseException is dropped silently. Any other reason is logged and shown to the
     * user in an error dialog.
     */
    public void showError(ReasonException reasonException) {
        if (!(reasonException instanceof EmptyResponseException)) {
            Logger.reportException(reasonException);
            MessageDialogs.showErrorFromException(getActivity(), reasonException);
        }
    }

}
