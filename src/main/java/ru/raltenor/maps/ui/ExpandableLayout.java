package ru.raltenor.maps.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.ui.animation.ExpandAnimation;

/**
 * Layout contains buttons to expand and collapse it. Height of this view is
 * calculated automatically and is one of two values, expanded or collapsed.
 * Default collapsed height is set in <i>min_recommend_size</i> dimension
 * resource.
 * 
 * To add collapse/expand function to layout, set buttonId attribute in XML.
 * Use method <i>setExpandableButtonId()</i> to programmatically set the button.
 * <br>
 * See {@link MapResources.styleable#ExpandableLayout_expandableButtonId}
 */
public class ExpandableLayout extends LinearLayout {

	/**
	 * This rect is reused on every down event so that hit testing allocates nothing.
	 */
	private Rect hitRect = new Rect();
	/**
	 * Button used to expand/collapse layout.
	 */
	protected View expandableButton;

	/**
	 * Heights of layout in it's possible states (expanded and collapsed)
	 */
	protected HeightMetrics heightMetrics;

	protected int collapsedHeight;

	private int expandableButtonExpandBackground;

	private int expandableButtonCollapseBackground;

	private int expandableButtonId;

	private int duration;

	public ExpandableLayout(Context context) {
		super(context);
		loadAttributes(null);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.expandableButton == null) {
			findExpandableButton();
		}
	}

	/**
	 * Load attributes from XML
	 * 
	 * @param attrs
	 *            AttributeSet
	 */
	protected void loadAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = null;
			try {
				a = getContext().obtainStyledAttributes(attrs,
						MapResources.styleable.ExpandableLayout);

				expandableButtonId = a
						.getResourceId(
								MapResources.styleable.ExpandableLayout_expandableButtonId,
								0);
				expandableButtonExpandBackground = a
						.getResourceId(
								MapResources.styleable.ExpandableLayout_expandableButtonExpandBackground,
								0);
				expandableButtonCollapseBackground = a
						.getResourceId(
								MapResources.styleable.ExpandableLayout_expandableButtonCollapseBackground,
								0);
				duration = a.getDimensionPixelSize(MapResources.styleable.ExpandableLayout_duration, 100);
				collapsedHeight = a.getDimensionPixelSize(MapResources.styleable.ExpandableLayout_collapsedHeight, getDefaultCollapsedHeight());
			} finally {
				if (a != null) {
					a.recycle();
				}
			}
			// When called from a constructor during inflation, the children may not exist yet.
			// onAttachedToWindow retries the lookup if nothing was found.
			findExpandableButton();
		}
	}

	/**
	 * Return ID of expandable button - resource xx.xml file e.g. R.id.btnMenu
	 * 
	 * @return
	 */
	public int getExpandableButtonId() {
		return expandableButtonId;
	}

	/**
	 * Set ID of expandable button - resource xx.xml file. e.g. R.id.btnMenu
	 * 
	 * @param expandableButtonId
	 */
	public void setExpandableButtonId(int expandableButtonId) {
		// This only stores the id. The button is looked up on attach, and only if none is set yet.
		this.expandableButtonId = expandableButtonId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Set expandableLayout collapsed height
	 * 
	 * @param collapsedHeight
	 */
	public void setCollapsedHeight(int collapsedHeight) {
		this.collapsedHeight = collapsedHeight;
	}

	/**
	 * 
	 * @return Background to set for expand button in expand state
	 */
	public int getExpandableButtonExpandBackground() {
		return expandableButtonExpandBackground;
	}

	public int getExpandableButtonCollapseBackground() {
		return expandableButtonCollapseBackground;
	}

	/**
	 * Return height of minimal possible size of accordion element.
	 * 
	 * Override this method, if you want to have another minimal size of element
	 * then
	 * <code>min_recommend_size</code>.
	 * 
	 * @return Minimum height of accordion
	 */
	protected int getDefaultCollapsedHeight() {
		return this.getResources().getDimensionPixelSize(
				MapResources.dimen.min_recommend_size);
	}

	protected void findExpandableButton() {
		View button = findViewById(expandableButtonId);
		// When no view matches the id, the layout stays without a button and no click toggling is
		// wired.
		if (button != null) {
			setExpandableButton(button);
		}
	}

	/**
	 * Check if we should intercept touch event
	 * 
	 * @param ev
	 * @return true if event should be interpreted by this layout and not
	 *         delegated to children (when they handle it)
	 */
	protected boolean shouldInterceptTouch(MotionEvent ev) {
		// Interception happens only on a down event while collapsed. Touches on the button pass
		// through so its own click listener toggles the layout. When expanded, every event goes to
		// the children.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& !getHeightMetrics().isExpanded()) {
			if (expandableButton != null) {
				expandableButton.getHitRect(hitRect);
				if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
					// do not intercept this event, propagate to children
					return false;
				}
			}
			// A down event anywhere else in a collapsed layout is consumed and starts expanding.
			// Children never receive it.
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (shouldInterceptTouch(ev)) {
			// This path reads the current duration. The button's click listener keeps the duration
			// it was created with.
			animateHeight(duration,
					createAnimationListener(expandableButton));
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Returns the container keeping both expanded and collapsed height,
	 * creating it on first use
	 * 
	 */
	public HeightMetrics getHeightMetrics() {
		// The metrics are created on first use and never rebuilt. Heights captured then stay fixed
		// unless refreshHeights is called.
		if (heightMetrics == null) {
			heightMetrics = new HeightMetrics(this);
		}
		return heightMetrics;
	}

	/**
	 * Container to keep both expanded and collapsed height of layout
	 * 
	 */
	protected static class HeightMetrics {

		private ExpandableLayout owner;

		private int expandedHeight = 0;

		private int collapsedHeight = 0;

		/**
		 * Fill the data container with metrics of owner <i>expandableView</i>
		 * 
		 * @param owner
		 *            <i>ExpandableLayout</i> instance
		 */
		protected HeightMetrics(ExpandableLayout owner) {
			this.owner = owner;
			this.refreshHeights();
			// The measurement is retried once when the first pass still gives zero.
			if (expandedHeight == 0) {
				this.refreshHeights();
			}
		}

		public int getCollapsedHeight() {
			return collapsedHeight;
		}

		public int getExpandedHeight() {
			return expandedHeight;
		}

		/**
		 * Get real heights of owner ExpandableLayout
		 */
		protected void refreshHeights() {
			// A layout that is not yet laid out reports height 0, so it is measured instead.
			expandedHeight = owner.getHeight();
			if (expandedHeight == 0) {
				// expandedHeight cannot be zero, so need to measured further
				this.owner.measure(MeasureSpec.UNSPECIFIED,
						MeasureSpec.UNSPECIFIED);
				expandedHeight = this.owner.getMeasuredHeight();
			}
			// The collapsed height is copied once. Calling setCollapsedHeight after the metrics
			// exist has no effect on animations.
			collapsedHeight = owner.getCollapsedHeight();
		}

		/**
		 * 
		 * @return Expanded or collapsed height, depending of current layout
		 *         height.
		 */
		protected int getCurrentHeight() {
			return isExpanded() ? expandedHeight : collapsedHeight;
		}

		/**
		 * 
		 * @return opposite to given height e.g. for collapsed expandView returns expanded height
		 */
		protected int getOppositeHeight() {
			return isExpanded() ? collapsedHeight : expandedHeight;
		}

		/**
		 * Check if owner layout is expanded
		 * 
		 * @return true if view have expanded size
		 */
		protected boolean isExpanded() {
			// Negative layout heights (MATCH_PARENT, WRAP_CONTENT) are not pixel sizes, so the
			// laid-out height is used instead, and the measured height after that.
			float height = owner.getLayoutParams().height;
			if (height < 0) {
				height = owner.getHeight();
				if (height < 0) {
					height = owner.getMeasuredHeight();
				}
			}
			// The layout counts as expanded when its height is within 10% of the expanded height.
			// For example, with expandedHeight 400, a height of 370 falls short by 30, which is
			// under 40, so it counts as expanded; a height of 350 does not. A layout partway
			// through an animation can therefore be reported as expanded.
			return expandedHeight - height < 0.1 * expandedHeight;
		}
	}

	public void animateHeight(int aDuration,
			Animation.AnimationListener listener) {
		// The cast requires LinearLayout params, so the parent must supply them.
		LayoutParams lp = (LayoutParams) getLayoutParams();
		// The height is pinned to its current pixel value and the weight is cleared. Otherwise a
		// weight or a wrap/match height would override the heights the animation sets.
		lp.height = getHeight();
		lp.weight = 0;
		setLayoutParams(lp);
		// The start and target heights depend on isExpanded() at this moment. So a second tap
		// during an animation may pick either direction.
		ExpandAnimation animation = new ExpandAnimation(this, aDuration,
				getHeightMetrics().getCurrentHeight(), getHeightMetrics().getOppositeHeight());
		if (listener != null) {
			animation.setAnimationListener(listener);
		}
		startAnimation(animation);
	}

	/**
	 * Set view which will be responsible to collapse/expand ExpandableLayout
	 * 
	 * @param expandableButton
	 *            View to click for expand/collapse
	 */
	public void setExpandableButton(View expandableButton) {
		this.expandableButton = expandableButton;
		// The click listener captures the current duration and backgrounds. Later setters do not
		// reach it, so call this after configuring them.
		expandableButton
				.setOnClickListener(new ExpandClickListener(this,
						createAnimationListener(expandableButton), duration));
	}

	/**
	 * 
	 * @param button
	 * @return Instance of animation listener, or null if button is null
	 */
	protected Animation.AnimationListener createAnimationListener(View button) {
		// A null listener means animations run without updating the button's image or background.
		Animation.AnimationListener listener = null;
		if (button != null) {
			listener = new ExpandAnimationListener(this, button,
					expandableButtonExpandBackground,
					expandableButtonCollapseBackground);
		}
		return listener;
	}

	/**
	 * Listener used for setting different background to the button used to
	 * expand/collapse the view.
	 * 
	 * Define two backgrounds of button in your style file, for collapsed and
	 * expand state and control them using the listener. This listener updates
	 * views in <i>onAnimationEnd</i> method.
	 * 
	 */
	public static class ExpandAnimationListener implements
			Animation.AnimationListener {

		private final ExpandableLayout expandLayout;

		private final View button;

		private final int expandBackground;

		private final int collapseBackground;

		public ExpandAnimationListener(ExpandableLayout expandLayout,
				View button, int expandBackground, int collapseBackground) {
			this.expandLayout = expandLayout;
			this.button = button;
			this.expandBackground = expandBackground;
			this.collapseBackground = collapseBackground;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The state is judged from the layout height when the animation ends, not from the
			// direction it started in.
			if (expandLayout.getHeightMetrics().isExpanded()) {
				setButtonBackground(expandBackground);
			} else {
				setButtonBackground(collapseBackground);
			}
		}

		/**
		 * if resourceId is not positive then clear the image of an ImageView
		 * or set white background for other views
		 * 
		 * @param resourceId
		 */
		private void setButtonBackground(int resourceId) {
			if (resourceId > 0) {
				if (button instanceof ImageButton) {
					((ImageButton) button).setImageResource(resourceId);
				} else if (button instanceof ImageView) {
					((ImageView) button).setImageResource(resourceId);
				} else {
					button.setBackgroundResource(resourceId);
				}
			} else {
				// ImageButton is also an ImageView, so it gets its image cleared here rather than
				// a white background.
				if (button instanceof ImageView) {
					((ImageView) button).setImageDrawable(null);
				} else {
					button.setBackgroundColor(Color.WHITE);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Listener to collapse/expand ExpandableLayout on click.
	 * 
	 */
	protected static class ExpandClickListener implements View.OnClickListener {

		private ExpandableLayout layout;

		private int duration;

		private Animation.AnimationListener listener;

		/**
		 * Constructor
		 * 
		 * @param layout
		 *            Layout containing expand button
		 * @param listener
		 *            AnimationListener which is tracking execution of animation
		 * @param duration
		 *            Animation duration
		 */
		public ExpandClickListener(ExpandableLayout layout,
				Animation.AnimationListener listener, int duration) {
			this.layout = layout;
			this.duration = duration;
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			layout.animateHeight(duration, listener);
		}
	}

	public int getCollapsedHeight() {
		return collapsedHeight;
	}
}
