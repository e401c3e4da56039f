/*
 * Builds a fixed shell (root, content container, replay stub, progress bar) and puts the
 * subclass's content view into it, either directly or inside a SwipeRefreshLayout, depending on
 * whether refresh is enabled. The current content state (content, progress or empty) is kept in a
 * field and drawn only while views exist, so calls made before the view is built take effect in
 * onViewCreated. Scroll listeners on the first ListView, NestedScrollView or GridView found allow
 * the swipe only while that view is at its top. Presenter load callbacks map onto these states,
 * and both the retry button and the swipe lead to onReload.
 */
package ru.raltenor.maps.fragment;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;
import java.util.WeakHashMap;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.exceptions.EmptyResponseException;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.ui.widget.materialprogress.CircleProgressBar;
import ru.raltenor.util.Logger;

public abstract class RefreshFragment<P extends Presenter> extends BaseMenuFragment<P>  implements LoadCallbacks, StateSavable {

	/**
	 * Exactly one value is held in state at a time, and applyState redraws the views from it.
	 */
	private enum ContentState {

		/**
		 * Состояние когда нужно показать контент
		 */
		CONTENT,

		/**
		 * Состояние когда нужно показать анимацию загрузки
		 */
		PROGRESS,

		/**
		 * Состояние когда нужно показать сообщение об отсутствии данных
		 */
		EMPTY
	}

	private SwipeRefreshLayout refreshLayout;

	private FrameLayout rootLayout;

	private ViewGroup contentContainer;

	private ViewStub replayStub;

	private CircleProgressBar progressBar;

	private View overlayView;

	/**
	 * Used once: bindEmptyReplay writes it to the view and then nulls it, so a later redraw of
	 * EMPTY on a rebuilt view shows the layout's own text.
	 */
	private String emptyMessage;

	private String emptyButtonText;

	/**
	 * Saved to and restored from the bundle; onCreateView reads it to decide whether to wrap the
	 * content, and updateRefreshing does nothing while it is false.
	 */
	private boolean refreshEnabled = false;

	/**
	 * Set by startRefresh and stopRefresh, and replayed in onViewCreated so that a refresh in
	 * progress survives a rebuilt view.
	 */
	private boolean refreshing = false;

	private ContentState state = ContentState.CONTENT;

	private WeakHashMap<View, ScrollChangedListener> scrollListeners = new WeakHashMap<>();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The field's current value is the fallback when the key is absent.
			refreshEnabled = savedInstanceState.getBoolean("EXTRA_REFRESH_ENABLE", refreshEnabled);
		}
	}

	@Override
	@CallSuper
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(MapResources.layout.raltenor_maps_fragment_baserefresh, container, false);
		rootLayout = (FrameLayout) layout.findViewById(MapResources.id.fl_root);
		contentContainer = (ViewGroup) layout.findViewById(MapResources.id.fl_container);
		replayStub = (ViewStub) layout.findViewById(MapResources.id.vs_replayButton);
		progressBar = (CircleProgressBar) layout.findViewById(MapResources.id.cpb_progress);
		if (!isRefreshEnabled()) { //Если отключен pullToRefresh
			contentContainer.addView(createContentView(inflater, contentContainer, savedInstanceState));
		} else if (overlayView == null) {
			refreshLayout = createRefreshLayout(contentContainer);
			contentContainer.addView(refreshLayout);
			refreshLayout.addView(createContentView(inflater, refreshLayout, savedInstanceState));
			attachScrollListener(refreshLayout);
		} else {
			contentContainer.addView(createContentView(inflater, contentContainer, savedInstanceState));
			wrapInRefreshLayout(overlayView);
		}
		return layout;
	}

	@Override
	@CallSuper
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// State calls made before the view existed only stored the state, because applyState
		// returns early while contentContainer is null.
		applyState();
		if (refreshing) {
			startRefresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("EXTRA_REFRESH_ENABLE", refreshEnabled);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Once these references are null, state calls made after the view is gone fall through
		// their null checks. Clearing overlayView means the next view is built without an overlay
		// unless showOverlay is called again.
		rootLayout = null;
		contentContainer = null;
		refreshLayout = null;
		replayStub = null;
		overlayView = null;
		// Each listener is removed from its view's observer, then the map is cleared: each
		// listener holds its view, so a weak key alone would never let an entry go.
		Set<View> scrollViews = scrollListeners.keySet();
		for (View scrollView : scrollViews) {
			if (scrollView != null) {
				ScrollChangedListener changedListener = scrollListeners.get(scrollView);
				if (changedListener != null) {
					android.view.ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
					viewTreeObserver.removeOnScrollChangedListener(changedListener);
				}
			}
		}
		scrollListeners.clear();
	}

	/**
	 * Этот метод инфлейтит content view фрагмента.
	 * @param inflater - инфлейтер
	 * @param container - контейнер для вью
	 * @param savedInstanceState - параметры вызова
	 * @return - поностью сконструированная вью
	 */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * The state itself is kept even when there is no view, so the next onViewCreated still draws
	 * it.
	 */
	private void applyState() {
		if (contentContainer == null) {
			return;
		}
		switch (state) {
			case EMPTY: // условие когда нужно показать сообщение об отсутствии данных
				showEmptyState();
				break;
			case PROGRESS: // показать прогресс
				showProgressState();
				break;
			case CONTENT: // показать контент
				showContentState();
				break;
			default:
				break;
		}
	}

	/**
	 * EMPTY hides the whole content container and shows the retry view. PROGRESS and CONTENT show
	 * the container and differ only in the refresh indicator.
	 */
	private void showEmptyState() {
		hideContentContainer();
		bindEmptyReplay();
		updateRefreshing(false);
	}

	private void showProgressState() {
		showContentContainer();
		hideEmptyReplay();
		updateRefreshing(true);
	}

	private void showContentState() {
		showContentContainer();
		hideEmptyReplay();
		updateRefreshing(false);
	}

	/**
	 * The first setVisibility(VISIBLE) inflates the stub, so the button and message can only be
	 * found after that call. A new click listener is set on every bind.
	 */
	private void bindEmptyReplay() {
		if (getView() == null || replayStub == null) return;
		replayStub.setVisibility(View.VISIBLE);
		Button reloadButton = (Button) getView().findViewById(MapResources.id.bt_emptyReplay);
		reloadButton.setOnClickListener(new RetryClickListener());
		if (!TextUtils.isEmpty(emptyButtonText)) {
			reloadButton.setText(emptyButtonText);
			emptyButtonText = null;
		}
		if (!TextUtils.isEmpty(emptyMessage)) {
			TextView message = (TextView) getView().findViewById(MapResources.id.tv_empty);
			message.setText(emptyMessage);
			emptyMessage = null;
		}
	}

	/**
	 * After inflation, setting the stub's visibility changes the inflated view instead.
	 */
	private void hideEmptyReplay() {
		if (getView() == null || replayStub == null) return;
		replayStub.setVisibility(View.GONE);
	}

	/**
	 * Показать контент.
	 */
	public void showContent() {
		state = ContentState.CONTENT;
		applyState();
	}

	/**
	 * Показать прогресс.
	 */
	public void showProgress() {
		state = ContentState.PROGRESS;
		applyState();
	}

	/**
	 * Показать сообщение об отсутствии информации для показа.
	 */
	public void showNoData() {
		// Call chain: showNoData supplies the default message, showEmptyMessage supplies the
		// default button text, and showEmpty stores both and switches to EMPTY.
		showEmptyMessage(getString(MapResources.string.net_dannyh_dlya_otobrazenia));
	}

	/**
	 * Покзать сообщение об отсутствии данных с кастомным текстом.
	 *
	 * @param emptyMessage - текст сообщения
	 */
	public void showEmptyMessage(String emptyMessage) {
		showEmpty(emptyMessage, getString(MapResources.string.obnovit_stranicu));
	}

	/**
	 * Покзать сообщение об отсутствии данных с кастомным текстом и текстом кнопки
	 *
	 * @param emptyMessage - текст сообщения
	 * @param replayText   - текст на кнопке обновления
	 */
	public void showEmpty(String emptyMessage, String replayText) {
		this.emptyMessage = emptyMessage;
		this.emptyButtonText = replayText;
		state = ContentState.EMPTY;
		applyState();
	}

	/**
	 * Отобразить фрагмент как overlay.
	 *
	 * @param view - view
	 */
	public void showOverlay(View view) {
		// Wrapping happens only in onCreateView. If the view already exists, the overlay only gets
		// a scroll listener and is not wrapped.
		overlayView = view;
		setRefreshEnabled(true);
		if (getView() != null) {
			attachScrollListener(view);
		}
	}

	/**
	 * The view is swapped out of its parent for a SwipeRefreshLayout at the same index. The index
	 * is read before removeView, because removal shifts the later children. A parent that is
	 * already a SwipeRefreshLayout is left as it is.
	 */
	private void wrapInRefreshLayout(View view) {
		if (view == null) return;
		setRefreshEnabled(true);
		ViewGroup parent = (ViewGroup) view.getParent();
		attachScrollListener(view);
		if (!(parent instanceof SwipeRefreshLayout)) {
			refreshLayout = createRefreshLayout(parent);
			int index = getChildIndex(view, parent);
			parent.removeView(view);
			refreshLayout.addView(view);
			parent.addView(refreshLayout, index);
		}
	}

	/**
	 * Returns the view's position among its parent's children, or 0 when the parent has at most
	 * one child or the view is absent. For example, with children [header, list, footer] and the
	 * list as the view, the result is 1, so re-adding at 1 keeps the order.
	 */
	private int getChildIndex(@NonNull View view, @NonNull ViewGroup parent) {
		int index = 0;
		int childCount = parent.getChildCount();
		if (childCount > 1) {
			for (int i = 0; i < childCount; i++) {
				if (view.equals(parent.getChildAt(i))) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Layout params follow the parent type. In a LinearLayout, a weight of 1 with WRAP_CONTENT
	 * height lets the layout take the remaining space. Other parent types get no params here, and
	 * a null parent gets MATCH_PARENT in both directions.
	 */
	private SwipeRefreshLayout createRefreshLayout(@Nullable ViewGroup parent) {
		SwipeRefreshLayout layout = new SwipeRefreshLayout(getContext());
		if (parent != null) {
			if (parent instanceof LinearLayout) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1f;
				layout.setLayoutParams(params);
			} else if (parent instanceof FrameLayout) {
				layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			} else if (parent instanceof RelativeLayout) {
				layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The indicator starts above the top edge by swipe_start_position and comes to rest at
		// swipe_end_position.
		layout.setProgressViewOffset(false, -getResources().getDimensionPixelSize(MapResources.dimen.swipe_start_position), getResources().getDimensionPixelSize(MapResources.dimen.swipe_end_position));
		layout.setColorSchemeResources(MapResources.color.green_00, MapResources.color.orange, MapResources.color.green, MapResources.color.black, MapResources.color.green, MapResources.color.blue);
		layout.setOnRefreshListener(new RefreshListener());
		return layout;
	}

	/**
	 * Прикрепить к view слушателей событий скролла.
	 * @param view - рут вью.
	 */
	protected void attachScrollListener(View view) {
		View scrollView = findScrollable(view, ListView.class);
		if (!isListView(scrollView)) {
			scrollView = findScrollable(scrollView, NestedScrollView.class);
		}
		if (!isNestedScrollView(scrollView) && !isListView(scrollView)) {
			scrollView = findScrollable(scrollView, GridView.class);
		}
		if (scrollView != null) {
			if (isListView(scrollView)) {
				attachListScrollListener((ListView) scrollView);
			}
			if (isNestedScrollView(scrollView)) {
				attachNestedScrollListener(scrollView);
			}
			if (isGridView(scrollView)) {
				attachGridScrollListener((GridView) scrollView);
			}
		}
	}

	private void attachListScrollListener(@Nullable ListView view) {
		if (view == null) return;
		view.setOnScrollListener(new AbsListScrollListener());
	}

	private void attachGridScrollListener(@Nullable GridView view) {
		if (view == null) return;
		view.setOnScrollListener(new AbsListScrollListener());
	}

	private void attachNestedScrollListener(@Nullable View view) {
		if (view == null) return;
		ScrollChangedListener changedListener = new ScrollChangedListener(view);
		android.view.ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		// The map entry lets onDestroyView find the listener and remove it from the view's tree
		// observer.
		scrollListeners.put(view, changedListener);
		viewTreeObserver.addOnScrollChangedListener(changedListener);
	}

	/**
	 * Checks the view itself first, then the descendants of refreshLayout, then those of
	 * contentContainer. For example, a null view with a NestedScrollView only in the container
	 * makes the first search return null and the second return that NestedScrollView.
	 */
	private View findScrollable(View view, Class viewClass) {
		View scrollable = null;
		if(view != null && viewClass.isInstance(view)){
			scrollable = view;
		} else {
			scrollable = findDescendant(refreshLayout, viewClass);
		}
		if (scrollable == null || !viewClass.isInstance(scrollable)) {
			scrollable = findDescendant(contentContainer, viewClass);
		}
		return scrollable;
	}

	private boolean isListView(@Nullable View view) {
		return view instanceof ListView;
	}

	private boolean isNestedScrollView(@Nullable View view) {
		return view instanceof NestedScrollView;
	}

	private boolean isGridView(@Nullable View view) {
		return view instanceof GridView;
	}

	private void showContentContainer() {
		if (contentContainer != null) {
			contentContainer.setVisibility(View.VISIBLE);
		}
	}

	private void hideContentContainer() {
		if (contentContainer != null) {
			contentContainer.setVisibility(View.GONE);
		}
	}

	private void showProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showRefreshLayout() {
		if (refreshLayout != null) {
			refreshLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without a SwipeRefreshLayout, the standalone progress bar takes the place of the swipe
	 * indicator. Both are driven only while refresh is enabled.
	 */
	protected void updateRefreshing(boolean enabled) {
		Logger.info("setRefreshing", String.valueOf(enabled));
		if (refreshEnabled) {
			if (refreshLayout == null) {
				if (enabled) {
					showProgressBar();
				} else {
					hideProgressBar();
				}
			} else {
				// Posted so the change applies after the pending layout pass. It is skipped when
				// isRefreshing() already equals the target.
				refreshLayout.post(new Runnable() {

					@Override
					public void run() {
						if (refreshLayout != null && refreshLayout.isRefreshing() != enabled) {
							refreshLayout.setRefreshing(enabled);
						}
					}

				});
			}
		}
	}

	/**
	 * Включить/Выключить свайп.
	 *
	 * @param refreshEnable - состояние
	 */
	public void setRefreshEnabled(boolean refreshEnable) {
		// Only toggles the existing layout. Whether one is built at all is decided in
		// onCreateView.
		this.refreshEnabled = refreshEnable;
		if (this.refreshLayout != null) {
			this.refreshLayout.setEnabled(refreshEnable);
		}
	}

	/**
	 * Проверить включн ли свайп к обновлению.
	 *
	 * @return состояние
	 */
	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	/**
	 * Запустить обновление данных.
	 */
	public void startRefresh() {
		// Makes the container and the swipe layout visible even if the state is EMPTY, but leaves
		// the state field unchanged, so the next applyState redraws from the old state.
		refreshing = true;
		showContentContainer();
		showRefreshLayout();
		updateRefreshing(true);
	}

	/**
	 * Остановить обновление данных.
	 */
	public void stopRefresh() {
		refreshing = false;
		showContentContainer();
		showRefreshLayout();
		updateRefreshing(false);
	}

	/**
	 * Обновить данные.
	 */
	public void reload() {
		// Switches to the progress state first, then calls the subclass hook that starts the
		// actual load.
		showProgress();
		onReload();
	}

	/**
	 * Этот метод вызовится при запросе обновления данных.
	 */
	@CallSuper
	public void onReload() {

	}

	@Override
	public void onLoadStarted() {
		showProgress();
	}

	@Override
	public void onLoadFinished() {

	}

	@Override
	public void onError(ReasonException exception) {
		// Whatever showError does, the empty view follows: an EmptyResponseException gets the
		// no-data text, and any other error gets the data-exchange error text.
		showError(exception);
		if (exception instanceof EmptyResponseException) {
			showNoData();
		} else {
			showEmptyMessage(getString(MapResources.string.pri_obmene_dannyh_proizoshla_oshibka));
		}
	}

	@Override
	public void saveState(Bundle outState) {

	}

	@Override
	public void restoreState(Bundle savedState) {

	}

	/**
	 * Как только пользователь начнет перемещать ListView этот метод вызовется
	 *
	 * @param visibleItemCount - количество элементов на экране
	 * @param totalItemCount   - общее количество отображаемых элементов
	 */
	public void onListScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Метод для поиска потомков ViewGroup по классу View
	 *
	 * @param viewGroup - Iterable ViewGroup
	 * @param viewClass - класс как тип View
	 */
	private View findDescendant(ViewGroup viewGroup, Class viewClass) {
		if (viewGroup == null || viewClass == null) return null;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (viewClass.isInstance(view)) {
				return view;
			} else if (view instanceof ViewGroup) {
				View result = findDescendant((ViewGroup) view, viewClass);
				if(result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private class RetryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			reload();
		}
	}

	private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			// Swipes that come after detachment or after the view is torn down are ignored.
			// onReload is called without showProgress, because the swipe indicator already shows.
			if (isAdded() && refreshLayout != null) {
				if (isRefreshEnabled()) {
					onReload();
				} else {
					updateRefreshing(isRefreshEnabled());
				}
			}
		}
	}

	private class AbsListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling settles, the list takes focus as if touched.
			if (scrollState == SCROLL_STATE_IDLE) {
				view.requestFocusFromTouch();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The onListScrolled hook and the swipe toggle run only while the fragment is added
			// and refresh is enabled.
			if (!isAdded()) return;
			if (!isRefreshEnabled()) return;
			onListScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (refreshLayout != null) {
				// An empty list is at its top, so it can be pulled to reload.
				boolean enableRefresh = view != null && view.getChildCount() == 0;
				if (view != null && view.getChildCount() > 0) {
					if (isListView(view) || isGridView(view)) {
						// The swipe is allowed only when item 0 is first and its top is flush with
						// the list. For example, scrolled 10px down, getTop() is -10, so the swipe
						// is disabled.
						boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
						boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
						if (firstItemVisible && topOfFirstItemVisible) {
							enableRefresh = true;
						}
					}
				}
				// The enabled state is left unchanged while isRefreshing() is true.
				if(!refreshLayout.isRefreshing()) {
					refreshLayout.setEnabled(enableRefresh);
				}
			}
		}
	}

	/**
	 * Registered on the view tree observer, so it fires on any scroll in that tree and reads this
	 * view's own scrollY. The swipe is allowed only at scrollY 0.
	 */
	private class ScrollChangedListener implements android.view.ViewTreeObserver.OnScrollChangedListener {

		private final View scrollView;

		public ScrollChangedListener(View view) {
			this.scrollView = view;
		}

		@Override
		public void onScrollChanged() {
			if (scrollView == null || refreshLayout == null || !isRefreshEnabled()) {
				return;
			}
			int scrollY = scrollView.getScrollY();
			if(!refreshLayout.isRefreshing()) {
				refreshLayout.setEnabled(scrollY == 0);
			}
		}
	}

}
