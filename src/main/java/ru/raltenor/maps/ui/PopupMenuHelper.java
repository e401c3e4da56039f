/*
 * Builds a full-screen PopupWindow that lists a Menu's items as views made by the registered
 * factories, separated by delimiter layouts. Item clicks go to the Fragment's
 * onOptionsItemSelected. Call setFragment first, because it supplies the context for inflation.
 * Then call addItemViewFactory, then createMenuView, which sets up the popup once and repopulates
 * on every call, then showAtView. Show and dismiss events pass through a relay to a single
 * DismissCallback. An outside touch dismisses the popup and blocks showAtView for 100 ms.
 */
package ru.raltenor.maps.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ru.raltenor.maps.MapResources;

public class PopupMenuHelper {

	public interface ItemViewFactory {
		View createItemView(MenuItem item, LayoutInflater inflater);
	}

	public interface MenuListener {
		void onMenuPrepared(Menu menu);
	}
	
	public interface DismissCallback {
		void onShown();
		void onDismissed();
	}

	
	/**
	 * Holds at most one callback and does nothing while it is null.
	 */
	private static class DismissListenerRelay implements DismissCallback {

		private DismissCallback listener;
		
		public void setListener(DismissCallback listener) {
			this.listener = listener;
		}
		
		@Override
		public void onShown() {
			if (listener != null) {
				listener.onShown();
			}
		}

		@Override
		public void onDismissed() {
			if (listener != null) {
				listener.onDismissed();
			}
		}
	}
	
	private class ItemClickListener implements View.OnClickListener {

		private final MenuItem item;
		
		public ItemClickListener(MenuItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored while no fragment is set.
			if (fragment == null) {
				return;
			}
			if (item == null) {
				return;
			}
						
			// The popup closes before the fragment handles the item. Afterwards the item view's
			// checkbox is updated to whatever checked state the fragment left on the item.
			dismissPopup();
			fragment.onOptionsItemSelected(item);
			
			syncCheckState(item, v);
		}
	}
	
	private volatile Fragment fragment;
	private LinearLayout menuContainer;
	private volatile boolean touchInProgress = false;
	private int contentViewId;
	private int delimiterHorizontalId;
	private int checkBoxId;
	private int delimiterId;
	/**
	 * A HashSet does not define iteration order, so with several factories the order of their
	 * views for an item is not fixed.
	 */
	private Set<PopupMenuHelper.ItemViewFactory> itemFactories;
	private Menu menu;
	private LayoutInflater inflater;

	private Context context;
	private PopupWindow popupWindow;
	private PopupMenuHelper.DismissListenerRelay dismissListeners;
	private PopupMenuHelper.MenuListener menuListener;

	public PopupMenuHelper() {
		popupWindow = null;
		context = null;
		menuContainer = null;
		fragment = null;
		menuListener = null;
		itemFactories = new HashSet<PopupMenuHelper.ItemViewFactory>();
		dismissListeners = new PopupMenuHelper.DismissListenerRelay();
	}

	@Override
	protected void finalize() {
		dismissPopup();
	}

	public void setMenuListener(PopupMenuHelper.MenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public Fragment getFragment() {
		return fragment;
	}

	/**
	 * The context comes from the fragment's activity. getInflater and setupPopup need it, so this
	 * must run before createMenuView.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
		if(fragment == null) {
			context = null;
		}
		else
			context = fragment.getActivity();
	}

	public void setDismissCallback(PopupMenuHelper.DismissCallback dismissCallback) {
		dismissListeners.setListener(dismissCallback);
	}

	public void addItemViewFactory(PopupMenuHelper.ItemViewFactory itemViewFactory) {
		synchronized (itemFactories) {
			itemFactories.add(itemViewFactory);
		}
	}

	public void clearItemViewFactories() {
		synchronized (itemFactories) {
			itemFactories.clear();
		}
	}

	public View createMenuView(Menu menu, int layoutResId) {
		this.menu = menu;

		View view = null;

		contentViewId = MapResources.id.ll_menuContent;
		checkBoxId = MapResources.id.cb_MenuCheckBox;
		delimiterHorizontalId = MapResources.layout.raltenor_maps_menu_delimiter_horizontal;
		delimiterId = MapResources.layout.raltenor_maps_menu_delimiter_horizontal;

		// The popup is built only on the first call. Later calls reuse it and return null.
		if (popupWindow == null) {
			view = inflateView(layoutResId);
			setupPopup(view);
		}

		
		// An empty menu leaves the previous items in the container.
		if(menu.size() > 0)
			menuContainer.removeAllViewsInLayout();

		populateMenu(menu);

		if (menuListener != null) {
			menuListener.onMenuPrepared(menu);
		}

		return view;
	}

	private View inflateView(int layoutResId) {

		View view = getInflater().inflate(layoutResId, null);
		applyTypeface(view);
		// Without an ll_menuContent view in the layout, populateMenu adds nothing.
		menuContainer = (LinearLayout) view.findViewById(contentViewId);

		return view;
	}

	private void setupPopup(View view) {

		// Fills the screen. A tap on the content outside any item view reaches the click listener
		// below and dismisses the popup.
		popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(context,MapResources.drawable.bg_popupmenu));
		popupWindow.setAnimationStyle(MapResources.style.null_animation);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch sets touchInProgress, which hidePopup leaves as it is. It is
				// cleared 100 ms later, and showAtView ignores requests until then.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					touchInProgress = true;
					hidePopup();
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							touchInProgress = false;
						}
					}, 100);
					return true;
				}
				return false;
			}
		});
		
		popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});

		// Runs for dismissPopup, hidePopup and outside touches alike.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListeners != null) {
					dismissListeners.onDismissed();
				}
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public LayoutInflater getInflater() {
		if (inflater == null) {
			// Created lazily, which needs a non-null context.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}
	
	@SuppressLint("AppCompatMethod")
	public void showAtView(View anchor) {
		// Showing also requires a fragment that is currently added.
		if(popupWindow != null && anchor != null && !touchInProgress && getFragment() != null && getFragment().isAdded()){
			// On API 24 and above the popup goes just below the anchor at x 0. An anchor at window
			// y 120 that is 56 tall gives y 176.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				int[] point = new int[2];
				anchor.getLocationInWindow(point);
				int y = point[1] + anchor.getMeasuredHeight();			

				popupWindow.showAtLocation(anchor,Gravity.NO_GRAVITY, 0, y);
			}
			else
				popupWindow.showAsDropDown(anchor);
			if(dismissListeners != null)
				dismissListeners.onShown();			
		}			
	}

	/**
	 * Unlike hidePopup, this also clears the touch flag, so showAtView works again at once.
	 */
	public void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			touchInProgress = false;
		}
	}

	public void hidePopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Returns the touch flag, which is true only between an outside touch and its 100 ms reset.
	 */
	public boolean isShowing() {
		return popupWindow != null ? touchInProgress : false;
	}

	public void resetTouchState() {
		touchInProgress = false;
	}

	protected void populateMenu(Menu menu) {
		if (menuContainer == null) {
			return;
		}
		if (context == null) {
			return;
		}
		if (itemFactories == null) {
			return;
		}
		// Each visible item gets one view from each factory.
		synchronized (itemFactories) {
			final int size = menu.size();
			for (int i = 0; i < size; i++) {
				MenuItem item = menu.getItem(i);
				for (PopupMenuHelper.ItemViewFactory factory : itemFactories) {
					if (item.isVisible()) {
						View view = factory.createItemView(item, getInflater());
						if (view != null) {
							applyTypeface(view);
							// A submenu header gets a delimiter above it when the item before it
							// is visible.
							if (item.hasSubMenu() && i > 0) {
								if (menu.getItem(i - 1).isVisible()) {
									addDelimiter(delimiterHorizontalId);
								}
							}

							addItemView(view);

							// Only leaf items are clickable. Submenu headers get no listener.
							if (!item.hasSubMenu()) {
								view.setOnClickListener(new PopupMenuHelper.ItemClickListener(item));
								syncCheckState(item, view);
							}

							if (item.hasSubMenu()) {
								addDelimiter(delimiterHorizontalId);
								// The submenu's items go into the same container, which flattens
								// the hierarchy.
								populateMenu(item.getSubMenu());
							}

							// Given items A, hidden B and C, A is followed by a delimiter, B is
							// skipped and C gets none.
							if (i < size - 1 && hasVisibleItemAfter(i, menu)) {
								addDelimiter(delimiterId);
							}
						}
					}
				}
			}
		}
	}

	private void addDelimiter(int delimiterLayoutId) {
		if (menuContainer != null) {
			// Inflating with menuContainer as root attaches the delimiter and returns the
			// container, so the typeface pass walks the whole container.
			View delimiter = getInflater().inflate(delimiterLayoutId, menuContainer);
			applyTypeface(delimiter);
		}
	}

	private void syncCheckState(final MenuItem item, final View view) {
		if (item.isCheckable()) {
			View v = view.findViewById(checkBoxId);
			// The checkbox is found by id inside the item view and updated only if it really is a
			// CheckBox.
			if(v instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) v;
				checkBox.setChecked(item.isChecked());
			}
		}
	}

	private boolean hasVisibleItemAfter(int index, Menu menu) {
		if (menu == null) {
			return false;
		}
		final int size = menu.size();
		for (int i = index + 1; i < size; i++) {
			MenuItem item = menu.getItem(i);
			// Submenu headers and hidden items do not count.
			if (item.isVisible() && !item.hasSubMenu()) {
				return true;
			}
		}
		return false;
	}

	private void addItemView(View itemView) {
		if (menuContainer != null) {
			menuContainer.addView(itemView);
		}
	}

	/**
	 * Walks the tree recursively and sets the default typeface on every TextView.
	 */
	private void applyTypeface(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(Typeface.DEFAULT);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTypeface(group.getChildAt(i));
			}
		}
	}

}
