// Stand-in for the view of Google Play services' map (its renderer is not served here): it draws
// the map stand-in and turns drags into pans and taps into the map's taps.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class MapSurface extends View {
    final GoogleMap map = new GoogleMap(this);

    private final GestureDetector gestures;

    MapSurface(Context context) {
        super(context);
        // Only drags and single taps do anything here; pinching and double taps, which zoom Play
        // services' map, are ignored.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                map.panBy(dx, dy);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                map.onTap(new Point((int) event.getX(), (int) event.getY()));
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
