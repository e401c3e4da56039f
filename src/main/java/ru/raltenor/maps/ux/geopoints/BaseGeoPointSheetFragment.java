/*
 * Manages a sheet whose info area expands and collapses over a detail map that lives in a child
 * fragment. Taps on the header or the info area expand it and show a click area; releasing a touch
 * on that area collapses it again. Each time the expandable layout's animation ends, the listener
 * asks the subclass for getDisplayPoint and passes it to showGeoPointOnMap. That method runs later
 * on a Handler and gives up unless GL ES 2 is supported, the fragment is added and the map child
 * has started. The map child is added in onCreate only on first creation and only with GL ES 2;
 * without GL ES 2, onViewCreated hides the map container.
 */
package ru.raltenor.maps.ux.geopoints;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.fragment.RefreshFragment;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ui.ForceExpandableLayout;
import ru.raltenor.maps.ux.geopoints.map.GeoPointsMapFragment;
import ru.raltenor.util.Logger;

/**
 * Base for a sheet with a collapsible info area over a detail map. Subclasses provide the point to
 * centre on through getDisplayPoint.
 */
public abstract class BaseGeoPointSheetFragment<P extends Presenter> extends RefreshFragment<P> {
    /**
     * Log tag used when the wait for the map fragment to start is interrupted.
     */
    private static final String logTag = BaseGeoPointSheetFragment.class.getSimpleName();

    private FrameLayout detailClickArea, mapLayout;
    private ForceExpandableLayout expandableLayout;
    private LinearLayout headerLayout;
    private View infoScrollView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = (LinearLayout) view.findViewById(MapResources.id.ll_geoPointHeader);
        expandableLayout = (ForceExpandableLayout) view.findViewById(MapResources.id.mel_infoExpandable);
        detailClickArea = (FrameLayout) view.findViewById(MapResources.id.fl_detailMapClickArea);
        mapLayout = (FrameLayout) view.findViewById(MapResources.id.fl_mapLayout);
        infoScrollView = view.findViewById(MapResources.id.sv_geoPointInfo);
        // From here on, the end of each expand or collapse animation re-centres the map on
        // getDisplayPoint; onConfigurationChanged removes this listener again.
        expandableLayout.setAnimationListener(new ExpandAnimationListener());

        // expandInfo returns false and changes nothing when the area is already expanded, so
        // repeated header clicks are harmless.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandInfo();
            }
        });

        infoScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandInfo();
            }
        });

        // Returns expandInfo's result. The first touch expands the area and consumes the
        // event; once expanded it returns false, so scrolling proceeds normally.
        infoScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return expandInfo();
            }
        });
        // The click area is only visible while the info area is expanded (see expandInfo and
        // collapseInfo), and a finger lifting inside it collapses the info. Returning false means
        // this listener never consumes the event.
        detailClickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    collapseInfo();
                }

                return false;
            }
        });

        // No map fragment was added in onCreate in this case, so the empty container is hidden.
        if (!GeoPointBaseFragment.supportsGlEs2(getActivity())) {
            mapLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute items to the options menu.
        setHasOptionsMenu(true);

        // The map child fragment exists only with GL ES 2, and is restored with the state.
        // showGeoPointOnMap checks the same condition before looking it up.
        if (savedInstanceState == null && GeoPointBaseFragment.supportsGlEs2(getActivity())) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            GeoPointsMapFragment fragment = GeoPointsMapFragment.newEmptyLoadInstance(true);
            transaction.add(MapResources.id.fl_detailMap, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stored heights from the old configuration are dropped, and the animation listener is
        // removed, so later animations no longer call showGeoPointOnMap through it.
        expandableLayout.resetMeasurements();
        expandableLayout.setAnimationListener(null);
    }

    /**
     * The collapsed height is refreshed before collapsing so the target height matches the current
     * content; the click area is then hidden until the next expand. It needs onViewCreated to have
     * run, because the fields are used without null checks.
     */
    public void collapseInfo() {
        refreshCollapsedHeight();

        expandableLayout.setExpanded(false);
        detailClickArea.setVisibility(View.GONE);
    }

    /**
     * Returns true only when it actually expands. It returns false when detached, before the view
     * is bound, or when already expanded, and the info touch listener passes this value on as
     * "event consumed".
     */
    public boolean expandInfo() {
        if (!isAdded() || null == expandableLayout || expandableLayout.isExpanded()) {
            return false;
        }

        refreshCollapsedHeight();

        expandableLayout.setExpanded(true);
        detailClickArea.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Delegates to the expandable layout, which works out the collapsed height itself.
     */
    public void refreshCollapsedHeight() {
        expandableLayout.refreshCollapsedHeight();
    }

    /**
     * Point the map should centre on; a null value makes showGeoPointOnMap do nothing.
     */
    public abstract GeoPoint getDisplayPoint();

    /**
     * The new Handler binds to the calling thread's Looper, so this must be called on a thread
     * that has one. Each condition is checked inside run because the fragment may be detached or
     * its view gone by the time the posted task executes.
     */
    protected void showGeoPointOnMap(final GeoPoint displayPoint) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!GeoPointBaseFragment.supportsGlEs2(getActivity())) return;

                if (null == displayPoint) return;
                if (!isAdded()) return;
                if (null == expandableLayout) return;

                final GeoPointsMapFragment geoPointsMapFragment = (GeoPointsMapFragment) getChildFragmentManager()
                        .findFragmentById(MapResources.id.fl_detailMap);

                if (null == geoPointsMapFragment) return;

                // Polls up to 10 times, sleeping 10 microseconds each time on the handler's
                // thread, and stops as soon as the map fragment reports it has started. An
                // interrupt is only logged, and the loop goes on.
                for (int i = 0; !geoPointsMapFragment.isStarted() && i < 10; i++) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.errorWithThrowable(logTag, "geoPointsMapFragment.isStarted()", e);
                    }
                }

                // If the map is still not started after the polling, the point is not shown on
                // this run.
                if (!geoPointsMapFragment.isStarted()) return;

                // The map move is animated only while the info area is collapsed.
                boolean shouldAnimate = !expandableLayout.isExpanded();

                geoPointsMapFragment.showGeoPoint(displayPoint, shouldAnimate);
            }
        });
    }

    /**
     * Only animation end matters; it re-centres the map after each expand or collapse animation.
     */
    private class ExpandAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            //do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showGeoPointOnMap(getDisplayPoint());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //do nothing
        }
    }
}
