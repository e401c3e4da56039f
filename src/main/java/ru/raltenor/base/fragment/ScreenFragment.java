/*
 * Base screen that navigates by replacing the fragment in its own container, runs posted work on a
 * lazily created TaskExecutor tied to start, stop and destroy, and forwards configuration changes
 * to an OrientationHelper. A process-wide set of container ids blocks a second screen from being
 * placed into a container until the newly added screen reaches onCreate. Titles set here go to the
 * AppCompat action bar and are reused as the back-stack breadcrumb title.
 */
package ru.raltenor.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashSet;

import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.base.task.TaskExecutor;
import ru.raltenor.util.Logger;

/**
 * Default screen fragment for local navigation
 */
public abstract class ScreenFragment extends LayoutFragment implements ViewHost {

  /**
   * Static, so locks are shared by every ScreenFragment in the process; an id is added when a
   * ScreenFragment is placed and removed in that fragment's onCreate.
   */
  private static HashSet<Integer> lockedContainers = new HashSet<>();
  private TaskExecutor executor;

  private OrientationHelper orientationHelper = new OrientationHelper(this);
  private boolean started = false;
  private String title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // For a fragment placed with replace, getId returns the container id, so this releases the
    // lock taken by lockContainer when this screen was added.
    lockedContainers.remove(getId());
  }

  @Override
  public void onStart() {
    super.onStart();
    started = true;
    if (executor != null) {
      executor.start();
    }
    Logger.verbose("NAVIGATION", getClass().getCanonicalName() + " onStart");
  }

  @Override
  public void onStop() {
    // Cleared before the executor stops, so obtainExecutor() won't start a newly created one
    // while stopping.
    started = false;
    if (executor != null) {
      executor.stop();
    }
    super.onStop();
    Logger.verbose("NAVIGATION", getClass().getCanonicalName() + " onStop");
  }

  @Override
  public void onDestroy() {
    if (executor != null) {
      // Pending tasks are cancelled before super.onDestroy releases the view bindings.
      executor.cancelAll();
    }
    super.onDestroy();
    Logger.verbose("NAVIGATION", getClass().getCanonicalName() + " onDestroy");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    orientationHelper.handleConfiguration(newConfig);
  }

  public void setReattachOnRotation(boolean enabled) {
    orientationHelper.setEnabled(enabled);
  }

  @Override
  public void post(Runnable r) {
    obtainExecutor().enqueue(r);
  }

  /**
   * Created on first post; started at once only between onStart and onStop, otherwise onStart
   * starts it later.
   */
  private TaskExecutor obtainExecutor() {
    if (executor == null) {
      executor = new TaskExecutor();
      if (started) {
        executor.start();
      }
    }
    return executor;
  }

  public void hideKeyboard() {
    hideSoftInput(getActivity());
  }

  public static void hideSoftInput(Activity activity) {
    final View f = activity.getCurrentFocus();
    // The keyboard is hidden only when the focused view is an EditText; no focus or another
    // focused view leaves it alone.
    if (f != null && f instanceof EditText) {
      final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(f.getWindowToken(), 0);
    }
  }

  public void addFragment(Fragment fragment, String name) {
    // getId is this screen's own container, so the new fragment replaces this screen in place and
    // is pushed on the back stack.
    addFragmentToContainer(getId(), fragment, name, true);
  }

  private void addFragmentToContainer(int containerId, Fragment fragment, String name, boolean addToBackStack) {
    if (lockContainer(containerId, fragment)) {
      return;
    }
    FragmentManager fm = getActivity().getSupportFragmentManager();

    int count = fm.getBackStackEntryCount();
    boolean replacesBackStackTop = false;
    // Without back-stack recording the top entry is popped and the new transaction recorded
    // instead, keeping the depth: with 3 entries the pop leaves 2 and the new entry makes 3 again.
    // With an empty back stack nothing is recorded.
    if (!addToBackStack && count > 0) {
      fm.popBackStack();
      replacesBackStackTop = true;
    }
    FragmentTransaction ft = fm.beginTransaction();
    if (replacesBackStackTop || addToBackStack) {
      ft.addToBackStack(name);
      ft.setBreadCrumbTitle(getTitle());
    }
    // The tag is the fragment's canonical class name; executePendingTransactions applies the
    // queued pop and replace before returning.
    ft.replace(containerId, fragment, fragment.getClass().getCanonicalName());
    ft.commitAllowingStateLoss();
    fm.executePendingTransactions();
  }

  /**
   * Returns true when the container is already locked and the fragment is to be dropped; otherwise
   * locks it only for ScreenFragment instances, since those release the lock in their onCreate.
   */
  private boolean lockContainer(int containerId, Fragment fragment) {
    boolean ignore = false;
    if (lockedContainers.contains(containerId)) {
      Logger.error(TAG, "Container " + containerId + " locked. Fragment ignored: " + fragment);
      ignore = true;
    } else {
      if (fragment instanceof ScreenFragment) {
        lockedContainers.add(containerId);
      }
    }
    return ignore;
  }

  @Override
  public Context getContext() {
    return getActivity();
  }

  public void setTitle(int title) {
    setTitle(getString(title));
  }

  public void setTitle(String title) {
    // The title is stored only when it reaches an action bar; otherwise getTitle keeps returning
    // the previous value.
    if (getActivity() instanceof AppCompatActivity) {
      android.support.v7.app.ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (isAdded() && ab != null) {
        this.title = title;
        ab.setTitle(title);
      }
    }
  }

  public String getTitle() {
    return title;
  }
}
