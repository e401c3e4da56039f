/*
 * Map fragment base that owns a presenter and forwards its own lifecycle to a list of presenter
 * listeners. getPresenter builds a presenter through createPresenter when needed and registers it,
 * and addListener brings a new listener up to the current state. The lifecycle overrides then pass
 * resume, pause, state saving, state restoring and destroy on to every registered listener.
 */
package ru.raltenor.maps.ux.geopoints.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.mvp.PresenterUtil;
import ru.raltenor.base.mvp.ViewHost;

/**
 * Fragment with Presenter, add/remove/keeping logic
 */

public abstract class MapHostFragment<P extends Presenter> extends SupportMapFragment implements ViewHost{
    private P presenter;

    private List<Presenter> listeners = new ArrayList<>();
    /**
     * Records the last lifecycle event passed on, so that late listeners and repeated start calls
     * are handled.
     */
    private LifecycleState state = LifecycleState.NONE;

    public MapHostFragment() {
    }

    /**
     * Created lazily, and again whenever the previous one is null or destroyed. Each new presenter
     * is registered as a listener so it follows the lifecycle, in place of the destroyed one.
     */
    public P getPresenter() {
        if (canCreatePresenter(presenter)) {
            removeListener(presenter);
            presenter = createPresenter();
            addListener(presenter);
        }
        return presenter;
    }

    public boolean canCreatePresenter(Presenter presenter) {
        return PresenterUtil.isNullOrDestroyed(presenter);
    }

    public abstract P createPresenter();

    /**
     * Duplicates are ignored. A new listener gets resume if the host is started or pause if it is
     * stopped; before the first start it gets nothing.
     */
    public void addListener(Presenter listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            switch (state) {
                case STARTED:
                    listener.resume();
                    break;
                case STOPPED:
                    listener.pause();
                    break;
            }
        }
    }

    public void removeListener(Presenter listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).saveState(bundle);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).restoreState(savedInstanceState);
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        notifyStarted();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapsInitializer runs with the application context on every resume, before the listeners
        // are notified.
        MapsInitializer.initialize(this.getActivity().getApplicationContext());
        notifyStarted();
    }

    /**
     * Called from both onAttach and onResume; the state check makes a repeat call a no-op, so
     * listeners get resume() once per start.
     */
    protected void notifyStarted() {
        if (!LifecycleState.STARTED.equals(state)) {
            state = LifecycleState.STARTED;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).resume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marking the state STOPPED lets the next onResume resume the listeners again.
        state = LifecycleState.STOPPED;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).pause();
        }

    }

    @Override
    public void onDestroy() {
        // The field is cleared before destroy runs, so a getPresenter call during teardown builds
        // a fresh presenter instead of returning the one being destroyed.
        P oldPresenter = presenter;
        presenter = null;
        if (oldPresenter != null) {
            oldPresenter.destroy();
        }

        // Each listener is taken from the front and removed before it is destroyed, so the loop
        // ends once the list is empty.
        while (!listeners.isEmpty()) {
            Presenter listener = listeners.get(0);
            removeListener(listener);
            listener.destroy();
        }

        super.onDestroy();
    }

    private static enum LifecycleState {
        NONE,
        STARTED,
        STOPPED
    }
}
