/*
 * Tweens a view's layout height linearly between two pixel values and requests a new layout on
 * every frame.
 */
package ru.raltenor.maps.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one pixel height to another.
 */
public class ExpandAnimation extends Animation {
    private final View view;
    private final int fromHeight;
    private final int toHeight;

    public ExpandAnimation(View view, int duration, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 100 to 300 at interpolatedTime 0.25 gives 100 + 200 * 0.25 = 150; the cast
        // drops any fraction.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation system that the view's bounds change, because the layout height is
        // edited directly.
        return true;
    }
}
