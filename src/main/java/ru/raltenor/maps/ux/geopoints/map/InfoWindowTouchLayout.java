package ru.raltenor.maps.ux.geopoints.map;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import ru.raltenor.maps.R;

/**
 * Forwards touches that land on the info window drawn above the current marker. An ACTION_DOWN on
 * the window is held back; once the pointer moves past touchSlop the gesture goes to the map and
 * the window receives ACTION_CANCEL.
 */
public class InfoWindowTouchLayout extends FrameLayout {
  /**
   * Distance that pointer should be moved to stop at forwarding touch events as user wants to drag
   * a map.
   */
  private final float touchSlop = getResources().getDimension(R.dimen.ten_dip);

  private Marker marker;
  private View infoWindow;
  private int bottomOffsetPixels;
  private GoogleMap map;

  private MotionEvent pendingDown;
  private boolean consumingTouch;

  public InfoWindowTouchLayout(Context context) {
    super(context);
  }

  /**
   * Clears marker and window, so nothing is forwarded until setMarker is called again.
   */
  public void setMap(GoogleMap map, int bottomOffsetPixels) {
    this.map = map;
    this.bottomOffsetPixels = bottomOffsetPixels;
    marker = null;
    infoWindow = null;
  }

  public void setMarker(Marker marker, View infoWindow) {
    if (this.marker != null && this.marker.isInfoWindowShown()) this.marker.hideInfoWindow();
    this.marker = marker;
    this.infoWindow = infoWindow;
  }

  private boolean forwardTouchToInfoWindow(MotionEvent event) {
    if (marker != null && map != null && infoWindow != null && marker.isInfoWindowShown()) {
      // Translate the event into the info window's coordinates; the window is drawn above the marker.
      Point point = map.getProjection().toScreenLocation(marker.getPosition());
      MotionEvent moved = MotionEvent.obtain(event);
      // Example: marker at (300,500), window 200x100, offset 20. x shifts by -300+100=-200 and y
      // by -500+100+20=-380, so a touch at (250,450) becomes (50,70), which is inside the window.
      moved.offsetLocation(
              -point.x + infoWindow.getWidth() / 2,
              -point.y + infoWindow.getHeight() + bottomOffsetPixels);
      // Strict bounds: a touch exactly on an edge is not forwarded.
      if (0 < moved.getX()
              && 0 < moved.getY()
              && moved.getX() < infoWindow.getWidth()
              && moved.getY() < infoWindow.getHeight()) {
        try {
          if (infoWindow.dispatchTouchEvent(moved)) return true;
        } catch (Exception e) {
          // After a throw the window is dropped, and touches go to the map until setMarker
          // supplies a new one.
          infoWindow = null;
        }
      }
    }

    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // On ACTION_DOWN it is not yet clear whether the user touches the info window or drags the map.
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        consumingTouch = forwardTouchToInfoWindow(event);
        if (consumingTouch) {
          // A copy is kept because the caller may recycle the original event after dispatch.
          pendingDown = MotionEvent.obtain(event);
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (pendingDown != null) {
          pendingDown.recycle();
          pendingDown = null;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (pendingDown != null && touchSlop < distance(pendingDown, event)) {
          // The pointer moved far enough, so the user drags the map.
          // Hand the held back ACTION_DOWN to the map.
          super.dispatchTouchEvent(pendingDown);
          // But we still should notify InfoWindow UI about the end.
          final MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis()
                  , SystemClock.uptimeMillis()
                  , MotionEvent.ACTION_CANCEL
                  , pendingDown.getX()
                  , pendingDown.getY()
                  , 0);
          post(new Runnable() {
            @Override
            public void run() {
              forwardTouchToInfoWindow(cancel);
            }
          });

          pendingDown = null;
          consumingTouch = false;
        }
        break;
    }

    // While consuming, the window sees each event first; the map gets it only if the window
    // declines it or it falls outside.
    return (consumingTouch && forwardTouchToInfoWindow(event))
            || super.dispatchTouchEvent(event);
  }

  private float distance(MotionEvent event1, MotionEvent event2) {
    return (float) Math.sqrt(
            Math.pow(event1.getX() - event2.getX(), 2) + Math.pow(event1.getY() - event2.getY(), 2));
  }

  /* Getters */

  public Marker getMarker() {
    return marker;
  }

  public View getInfoWindow() {
    return infoWindow;
  }

  public int getBottomOffsetPixels() {
    return bottomOffsetPixels;
  }
}
