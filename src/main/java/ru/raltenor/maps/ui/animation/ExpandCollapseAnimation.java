/*
 * Drives a view's layout height between its full height and zero, then puts WRAP_CONTENT back when
 * the animation ends.
 */
package ru.raltenor.maps.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Unfolds a view from nothing to its full height, or folds it away and leaves it GONE.
 */
public class ExpandCollapseAnimation extends Animation {
    private final View view;
    private final boolean collapse;
    private final int height;

    public ExpandCollapseAnimation(View view, int duration, boolean collapse) {
        this.view = view;
        this.collapse = collapse;
        if (collapse) {
            // Collapse starts from the laid-out height, which is 0 if the view has not been laid
            // out yet.
            height = view.getHeight();
        } else {
            // A view with no width yet is measured at its parent's width. The height is left
            // unconstrained, so the measured height is its full natural height.
            int width = view.getWidth() > 0 ? view.getWidth() : ((View) view.getParent()).getWidth();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
            // The height is set to zero before the view becomes VISIBLE, so it does not appear at
            // full size before the first frame.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1f) {
            view.getLayoutParams().height = (int) (height * (collapse ? 1f - interpolatedTime : interpolatedTime));
        } else {
            // At the end WRAP_CONTENT replaces the fixed pixel height, so later content changes
            // resize the view. A collapsed view is hidden with GONE instead.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (collapse) {
                view.setVisibility(View.GONE);
            }
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
