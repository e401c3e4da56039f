/*
 * Builds a fragment's options menu as a popup list instead of the standard overflow. The
 * fragment's items go into a private MenuBuilder, and items that require an action button are
 * copied into the toolbar menu. The rest are shown by a PopupMenuHelper when the "more" item is
 * tapped. The owning fragment forwards its lifecycle here: onCreate clears the options-menu flag,
 * so nothing is built until the fragment calls setHasOptionsMenu(true). onCreateOptionsMenu then
 * creates the popup manager, and onResume, onPause and onDestroy act on it only after that has
 * happened.
 */
package ru.raltenor.maps.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ru.raltenor.base.fragment.ScreenFragment;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.ui.PopupMenuHelper;
import ru.raltenor.maps.ui.PopupMenuInflater;
import ru.raltenor.util.Logger;

public class OptionsMenuHelper {

    private static final String TAG = OptionsMenuHelper.class.getSimpleName();
    /**
     * Holds the popup's items. It stays null until onCreateOptionsMenu runs with the options menu
     * enabled and an activity attached.
     */
    private Menu menu = null;
    private ScreenFragment fragment;
    private MenuCallback callback;

    public interface MenuCallback {

        void prepareMenu(Menu menu);

        void createMenu(Menu menu, MenuInflater menuInflater);

    }

    private PopupMenuHelper menuManager;

    /**
     * The manager is created lazily, so a null menuManager means no popup has been built yet.
     * isMenuAvailable and onConfigurationChanged test the field directly so that they never create
     * one.
     */
    private PopupMenuHelper getMenuManager() {
        if (menuManager == null) {
            menuManager = new PopupMenuHelper();
        }
        return menuManager;
    }

    public OptionsMenuHelper(ScreenFragment fragment) {
        this.fragment = fragment;
        // The fragment must implement MenuCallback, or this cast throws ClassCastException during
        // construction.
        this.callback = (MenuCallback) fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Clears the flag that onCreateOptionsMenu and isMenuAvailable both require to be true.
        fragment.setHasOptionsMenu(false);
    }

    public Menu getMenu() {
        return menu;
    }

    public void onResume() {
        if (isMenuAvailable()) {
            getMenuManager().setFragment(fragment);
        }
    }

    private boolean isMenuAvailable() {
        return menuManager != null && fragment.hasOptionsMenu();
    }

    public void onPause() {
        if (isMenuAvailable()) {
            getMenuManager().hidePopup();
            getMenuManager().setFragment(null);
        }
    }

    public void onDestroy() {
        if (isMenuAvailable()) {
            getMenuManager().dismissPopup();
            getMenuManager().setFragment(null);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (menuManager != null) {
            getMenuManager().onConfigurationChanged(newConfig);
        }
    }

    public final void onCreateOptionsMenu(Menu fakeMenu, MenuInflater inflater) {
        Logger.debug(TAG, "onCreateOptionsMenu " + menuManager);
        // The activity is needed as the MenuBuilder context and by the inflater. Without it
        // nothing is rebuilt and the previous menu field is kept.
        if (fragment.hasOptionsMenu() && fragment.getActivity() != null) {
            menu = new MenuBuilder(fragment.getActivity());
            initMenu();
            // Must run after initMenu so the items exist, and before updateMoreItem so the items
            // it hides no longer count as visible when deciding whether to show "more".
            copyHiddenItems(fakeMenu);
            getMenuManager().setFragment(fragment);
            updateMoreItem(fakeMenu);
            // The factories are cleared first so that rebuilding the menu does not register
            // duplicates. This relies on the manager already having been created by the
            // setFragment call.
            setupMenuManager();
            getMenuManager().createMenuView(menu, MapResources.layout.raltenor_maps_menu_main_layout);
            getMenuManager().setMenuListener(new MenuPrepareListener());
        }
    }

    private void initMenu() {
        PopupMenuInflater inflater = new PopupMenuInflater(fragment.getActivity());
        // The subclass first adds its items and then adjusts them, both against the popup menu
        // rather than the toolbar menu.
        callback.createMenu(menu, inflater);
        callback.prepareMenu(menu);
    }

    private void showMoreMenu() {
        if (fragment.getActivity() != null) {
            final View moreView = fragment.getActivity().findViewById(MapResources.id.menu_more);
            if (moreView != null) {
                // Posting defers the show until the view's queued work runs. The conditions are
                // checked again at that point because the fragment may have paused, or the popup
                // opened, in the meantime.
                moreView.post(new Runnable() {
                    @Override public void run() {
                        if (canShowMoreMenu()) {
                            getMenuManager().showAtView(moreView);
                        }
                    }

                    private boolean canShowMoreMenu() {
                        return fragment.isResumed() && getMenuManager() != null && !getMenuManager().isShowing();
                    }
                });
            }
        }
    }

    private void setupMenuManager() {
        if (menuManager != null) {
            getMenuManager().clearItemViewFactories();
            getMenuManager().addItemViewFactory(new TextItemFactory());
            getMenuManager().addItemViewFactory(new CheckableItemFactory());
        }
    }

    /**
     * Copies flagged items of the popup menu into the given menu and hides them in the popup menu
     */
    private void copyHiddenItems(Menu fakeMenu) {
        // Example: with items A (flagged) and B, A is added to the toolbar menu and always shown
        // as an action, and A is hidden in the popup, so only B remains there.
        if (menu.size() > 0) {
            for (int ix = 0; ix < menu.size(); ix++) {
                MenuItem item = menu.getItem(ix);
                if (((MenuItemImpl) item).requiresActionButton()) {
                    copyMenuItem(fakeMenu, item, true);
                    item.setVisible(false);
                }
            }
        }

    }

    /**
     * Copies group, id, order, title and state. A null menu or item is ignored. With alwaysAsAction,
     * the copy is also shown as an action.
     */
    private void copyMenuItem(Menu fakeMenu, MenuItem item, boolean alwaysAsAction) {
        if (fakeMenu != null && item != null) {
            MenuItem hiddenItem = fakeMenu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
            hiddenItem.setVisible(item.isVisible());
            hiddenItem.setCheckable(item.isCheckable());
            hiddenItem.setChecked(item.isChecked());
            hiddenItem.setEnabled(item.isEnabled());
            hiddenItem.setIcon(item.getIcon());
            // Passes the source item's action view object itself to the copy.
            MenuItemCompat.setActionView(hiddenItem, MenuItemCompat.getActionView(item));

            if (hiddenItem instanceof MenuItemImpl) {
                ((MenuItemImpl) hiddenItem).setIsActionButton(alwaysAsAction);
            }

            if (alwaysAsAction) {
                MenuItemCompat.setShowAsAction(hiddenItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    private void updateMoreItem(Menu fakeMenu) {
        if (fakeMenu != null) {
            MenuItem moreItem = fakeMenu.findItem(MapResources.id.menu_more);
            if (moreItem != null) {
                // Example: if every popup item was moved to the toolbar, the popup has nothing
                // visible. "More" then stays hidden unless a parent BaseMenuFragment's menu has
                // visible items.
                if (hasAnyVisibleItems()) {
                    moreItem.setVisible(true);
                    MoreIconCallback iconCallback = new MoreIconCallback(moreItem);
                    getMenuManager().setDismissCallback(iconCallback);
                } else {
                    moreItem.setVisible(false);
                }
            }
        }
    }

    private boolean hasAnyVisibleItems() {
        if (menu == null) {
            return false;
        } else if (menu.hasVisibleItems()) {
            return true;
        } else {
            return hasParentVisibleItems();
        }
    }

    private boolean hasParentVisibleItems() {
        boolean visibleItems = false;
        // Only a parent that is a BaseMenuFragment is consulted. Any other parent, or no parent,
        // counts as having no visible items.
        if (fragment.getParentFragment() instanceof BaseMenuFragment) {
            Menu parentMenu = ((BaseMenuFragment) fragment.getParentFragment()).getMenu();
            visibleItems = parentMenu != null && parentMenu.hasVisibleItems();
        }
        return visibleItems;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the "more" id is handled here. Every other id returns false and is left to the
        // caller.
        if (item.getItemId() == MapResources.id.menu_more) {
            showMoreMenu();
            handled = true;
        }
        return handled;
    }

    private void setItemIcon(MenuItem item, View view) {
        // For items without an icon, the icon view keeps its visibility from the layout.
        if (item.getIcon() != null) {
            ImageView icon = (ImageView) view.findViewById(MapResources.id.iv_MenuIcon);
            icon.setImageDrawable(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        }
    }

    private class TextItemFactory implements PopupMenuHelper.ItemViewFactory {
        @Override
        public View createItemView(MenuItem item, LayoutInflater inflater) {
            View view = null;
            // Checkable items and items with a submenu get null from this factory, and nothing is
            // inflated once the activity is gone.
            if (isPlainItem(item)) {
                view = inflater.inflate(MapResources.layout.raltenor_maps_menu_item, null);
                TextView itemTextView = (TextView) view.findViewById(MapResources.id.tv_MenuText);
                itemTextView.setText(item.getTitle());
                setItemIcon(item, view);
            }
            return view;
        }

        private boolean isPlainItem(MenuItem item) {
            return !item.hasSubMenu() && !item.isCheckable() && fragment.getActivity() != null;
        }

    }

    private class CheckableItemFactory implements PopupMenuHelper.ItemViewFactory {
        @Override
        public View createItemView(MenuItem item, LayoutInflater inflater) {
            View view = null;
            // Matches only checkable items without a submenu. The check box, not a text view,
            // carries the title.
            if (isCheckableItem(item)) {
                view = inflater.inflate(MapResources.layout.raltenor_maps_menu_item_checkable, null);
                CheckBox checkBox = (CheckBox) view.findViewById(MapResources.id.cb_MenuCheckBox);
                checkBox.setText(item.getTitle());
                setItemIcon(item, view);
            }
            return view;
        }

        private boolean isCheckableItem(MenuItem item) {
            return !item.hasSubMenu() && item.isCheckable() && fragment.getActivity() != null;
        }
    }

    private class MoreIconCallback implements PopupMenuHelper.DismissCallback {
        private final MenuItem item;

        public MoreIconCallback(MenuItem item) {
            this.item = item;
        }

        @Override
        public void onShown() {
            // isAdded guards getContext, which the drawable lookup needs. The icon switches to
            // ic_up while the popup is open and back to bg_menu_more when it is dismissed.
            if (fragment.isAdded() && item != null) {
                item.setIcon(android.support.v4.content.ContextCompat.getDrawable(fragment.getContext(), MapResources.drawable.ic_up));
            }
        }

        @Override
        public void onDismissed() {
            if (fragment.isAdded() && item != null) {
                item.setIcon(android.support.v4.content.ContextCompat.getDrawable(fragment.getContext(), MapResources.drawable.bg_menu_more));
            }
        }
    }

    private class MenuPrepareListener implements PopupMenuHelper.MenuListener {

        @Override
        public void onMenuPrepared(Menu menu) {
            // When the items are prepared again while the popup is open, the touch state is reset
            // and a reopen is queued. showMoreMenu shows the popup only if it is no longer showing
            // when the posted task runs.
            if (getMenuManager().isShowing()) {
                getMenuManager().resetTouchState();
                showMoreMenu();
            }
        }

    }

}
