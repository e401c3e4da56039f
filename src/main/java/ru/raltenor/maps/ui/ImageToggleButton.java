/*
 * An image button that implements Checkable. A click toggles it, and the checked state appears
 * both as state_checked in the drawable state and in accessibility info. setChecked is the single
 * path for state changes: it refreshes the drawable state, notifies two listeners under a
 * reentrancy guard, and dims the image while unchecked.
 */
package ru.raltenor.maps.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;

import ru.raltenor.maps.MapResources;

public class ImageToggleButton extends AppCompatImageButton implements Checkable {
	
	/**
	 * Alpha from 0 to 255 for the unchecked image. The default of 255 turns dimming off.
	 */
	private int toggledAlpha;
    private boolean checked;
	/**
	 * While listeners run, a nested setChecked updates the state but sends no nested notification.
	 */
	private boolean isBroadcasting;
    private OnCheckedChangeListener checkedChangeListener;
    private OnCheckedChangeListener widgetCheckedListener;

	public interface OnCheckedChangeListener {
        public abstract void onCheckedChanged(ImageToggleButton buttonView,
                boolean isChecked);
    }
	
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public ImageToggleButton(Context context) {
        this(context, null);
    }

    public ImageToggleButton(Context context, AttributeSet attrs) {
        // Uses the theme attribute imageToggleButton as the default style.
        this(context, attrs, MapResources.attr.imageToggleButton);
    }

    public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, MapResources.styleable.ImageToggleButton, defStyle, 0);
        toggledAlpha = a.getInt(MapResources.styleable.ImageToggleButton_toggledAlpha, 255);
        // The field holds the inverse of the attribute so that the next line sees a change and
        // runs the full path. For example, checked=false stores true, and setChecked(false) then
        // refreshes the state and the alpha.
        this.checked = !a.getBoolean(MapResources.styleable.ImageToggleButton_checked, false);
        this.setChecked(!checked);
        a.recycle();
        setClickable(true);
        setFocusable(true);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(getClass().getSimpleName());
        event.setChecked(checked);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(getClass().getSimpleName());
        info.setCheckable(true);
        info.setChecked(checked);
    }

    
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        // Toggling first means click listeners that run in super see the new state.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            if (isBroadcasting) {
                // A nested call also skips the alpha step. The outer call applies it afterwards
                // from the final value of checked.
                return;
            }

            isBroadcasting = true;
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
            if (widgetCheckedListener != null) {
                widgetCheckedListener.onCheckedChanged(this, this.checked);
            }
            isBroadcasting = false;
            // An alpha of 255 (opaque) leaves the drawable untouched, as does a button with no
            // image. Otherwise the final state sets it: unchecked draws at toggledAlpha.
            if(toggledAlpha != 255 && this.getDrawable() != null)
            	this.getDrawable().setAlpha(!this.checked ? toggledAlpha : 255);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot holds state_checked, which is merged only while the button is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * A second listener, notified after the public one on each change.
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        widgetCheckedListener = listener;
    }
}
