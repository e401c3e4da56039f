/*
 * ProgressBar subclass with only the layout-inflation constructor; it adds no behaviour of its
 * own.
 */
package ru.raltenor.maps.ui.widget.materialprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round loading spinner over refreshing content.
 */
public class CircleProgressBar extends ProgressBar {

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
