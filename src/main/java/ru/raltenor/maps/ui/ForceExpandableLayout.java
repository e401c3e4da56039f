/*
 * An ExpandableLayout variant that keeps its own expanded flag in a HeightMetrics subclass and
 * animates between a collapsed height and an expanded height. The collapsed height is the height
 * of the expandable button. A button click, an intercepted touch or setExpanded all reach
 * animateExpansion. It builds an ExpandAnimation from the current metrics and flips the flag at
 * once. Animation callbacks also go to an optional listener set through setAnimationListener.
 * Metrics are rebuilt whenever a cached height is not positive, and resetMeasurements clears both
 * caches.
 */
package ru.raltenor.maps.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.ui.animation.ExpandAnimation;

public class ForceExpandableLayout extends ExpandableLayout {

	/**
	 * Rebuilt by getHeightMetrics whenever either of its heights is zero or negative.
	 */
	protected HeightMetrics heightMetrics;
	private int expandIconId;
	private AnimationListener animationListener;

	public ForceExpandableLayout(Context context) {
		super(context);
	}

	public ForceExpandableLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public ForceExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void loadAttributes(AttributeSet attr) {
		super.loadAttributes(attr);
		if(attr != null) {
			TypedArray a = null;  
			try {
				a = getContext().obtainStyledAttributes(attr, MapResources.styleable.ExpandableLayout);
				// Without the attribute the icon id falls back to the expandable button's id.
				expandIconId = a.getResourceId(MapResources.styleable.ExpandableLayout_expandableExpandIconId, getExpandableButtonId());
			}
			finally {
				if(a != null)
					a.recycle();
			}
		}
	}

	/**
	 * Clearing both caches makes the next getHeightMetrics measure again.
	 */
	public void resetMeasurements() {
		collapsedHeight = 0;
		heightMetrics = null;
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}
	
	public void refreshCollapsedHeight() {
		collapsedHeight = 0;
		// Called for its side effect: with the cache at 0 the button is measured again.
		getCollapsedHeight();
	}

	public void setExpanded(boolean expanded) {
		// The listener is null when no icon view is found, and animateExpansion accepts null.
		AnimationListener listener = createAnimationListener(this.getExpandIconView());
		animateExpansion(expanded, listener);
	}
	
	public void animateExpansion(boolean expand, AnimationListener listener) {
		// Asking for the state the layout is already in does nothing.
		if (getHeightMetrics().isExpanded() != expand) {
			// The parent must supply LinearLayout params. Pinning the current pixel height and
			// clearing the weight keeps the weight from overriding the animated height.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
			params.height = getHeight(); 
			params.weight = 0;
			this.setLayoutParams(params);
			
			// With collapsed 48 and expanded 300, expanding runs from 48 to 300 and collapsing
			// from 300 to 48.
			ExpandAnimation animation = new ExpandAnimation(this, getDuration(), getHeightMetrics().getStartHeight(expand), getHeightMetrics().getTargetHeight(expand));
			if(listener != null) {
				animation.setAnimationListener(listener);
			}
			startAnimation(animation);
			// The flag flips when the animation starts, so a second call made during the animation
			// reverses it.
			getHeightMetrics().setExpanded(expand);
		}
	}

	@Override
	public void animateHeight(int duration, AnimationListener listener) {
		HeightMetrics heightMetrics = getHeightMetrics();

		// Toggles: an expanded layout collapses and a collapsed one expands.
		if (heightMetrics.isExpanded()) {
			animateExpansion(false, listener);
		} else {
			animateExpansion(true, listener);
		}
	}
	
	private View getExpandIconView() {
		return findViewById(expandIconId);
	}

	@Override
	public void setExpandableButton(View button) {
		expandableButton = button;
		// Replaces any click listener the base class set on the button.
		expandableButton.setOnClickListener(
				new ExpandClickListener(this, createAnimationListener(getExpandIconView()), getDuration()));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the base class decides to intercept, the layout toggles and consumes the event, so
		// children never receive it.
		if (shouldInterceptTouch(event)) {
			animateHeight(getDuration(), createAnimationListener(getExpandIconView()));
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected int getDefaultCollapsedHeight() {
		return 0;
	}
	
	public AnimationListener getAnimationListener() {
		return animationListener;
	}
	
	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
	
	@Override
	public int getCollapsedHeight() {
		if (collapsedHeight <= 0) {
			View expandableButton = findViewById(getExpandableButtonId());

			if (expandableButton != null) {
				// Before the first layout getHeight is 0, so the measured height is the fallback.
				expandableButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				collapsedHeight = expandableButton.getHeight();
				if(collapsedHeight <= 0)
					collapsedHeight = expandableButton.getMeasuredHeight();
			}
		}
		return collapsedHeight;
	}
	
	@Override
	public HeightMetrics getHeightMetrics() {
		// Metrics built before layout, when the heights were 0, are thrown away. The replacement
		// starts out expanded, so the previous flag is lost.
		if (heightMetrics == null || heightMetrics.getCollapsedHeight() <= 0 || heightMetrics.getExpandedHeight() <= 0) {
			heightMetrics = new HeightMetrics(this);
		}
		return heightMetrics;
	}

	@Override
	protected AnimationListener createAnimationListener(final View expandIconView) {
		if(expandIconView == null)
			return null;
		// This listener updates the icon through the base listener and also forwards every
		// callback to animationListener.
		return new AnimationCallbackForwarder(this, expandIconView, getExpandableButtonExpandBackground(), getExpandableButtonCollapseBackground());
	}

	/**
	 * animationListener is read at callback time, so a listener set while an animation is running
	 * still receives its later callbacks.
	 */
	public class AnimationCallbackForwarder extends ExpandAnimationListener {
		public AnimationCallbackForwarder(ExpandableLayout expandLayout, View expandIconView, int expandBackground, int collapseBackground) {
			super(expandLayout, expandIconView, expandBackground, collapseBackground);
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			super.onAnimationStart(animation);
			if(animationListener != null)
				animationListener.onAnimationStart(animation);
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			super.onAnimationEnd(animation);
			if(animationListener != null)
				animationListener.onAnimationEnd(animation);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			super.onAnimationRepeat(animation);
			if(animationListener != null)
				animationListener.onAnimationRepeat(animation);
		}
	}
	
	public boolean isExpanded(){
		return getHeightMetrics().isExpanded();
	}

	protected static class HeightMetrics extends ExpandableLayout.HeightMetrics {

		private boolean expanded;
		
		protected HeightMetrics(ExpandableLayout owner) {
			super(owner);
			// Every new metrics object counts as expanded.
			setExpanded(true);
		}
		
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
		
		/**
		 * Returns the collapsed height when expand is true and the expanded height otherwise.
		 * getTargetHeight is its mirror, and both are passed to ExpandAnimation in that order.
		 */
		protected int getStartHeight(boolean expand) {
			return !expand ? getExpandedHeight() : getCollapsedHeight(); 
		}
		
		protected int getTargetHeight(boolean expand) {
			return !expand ? getCollapsedHeight() : getExpandedHeight(); 
		}
		
		@Override
		protected boolean isExpanded() {
			return expanded;
		}
	}
}
