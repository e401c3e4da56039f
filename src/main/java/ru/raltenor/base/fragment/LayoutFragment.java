/*
 * Inflates the layout named by a LayoutRes annotation on the fragment class or its direct
 * superclass and ties a ViewBinder to the fragment lifecycle. Annotated views are bound once the
 * view exists, their saved state is restored in onActivityCreated and written in
 * onSaveInstanceState, and the bindings are released in onDestroy.
 */
package ru.raltenor.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.raltenor.base.inject.ViewBinder;

/**
 * Fragment that inflates the layout given by LayoutRes and binds the annotated views
 */
public class LayoutFragment extends Fragment {

    public static final String TAG = LayoutFragment.class.getSimpleName();

    private ViewBinder binder = new ViewBinder(this);

    private LayoutProvider layoutProvider = new LayoutProvider() {

        @Override
        public boolean hasLayout() {
            // onCreateView calls getLayoutId only after this check, since getLayoutAnnotation
            // returns null when no usable annotation is found.
            return binder.getLayoutAnnotation() != null;
        }

        @Override
        public int getLayoutId() {
            return binder.getLayoutAnnotation().layoutId();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutProvider.hasLayout()) {
            return inflater.inflate(layoutProvider.getLayoutId(), null);
        }
        // Without an annotation the default Fragment behaviour applies, so no view is created
        // unless a subclass overrides this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so restored values land in views that are already bound.
        binder.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        binder.saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder.release();
    }

    public interface LayoutProvider {

        public boolean hasLayout();

        public int getLayoutId();
    }
}
