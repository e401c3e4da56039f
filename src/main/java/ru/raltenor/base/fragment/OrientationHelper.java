package ru.raltenor.base.fragment;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.raltenor.util.Logger;

/**
 * Re-attaches the fragment when the orientation changes while enabled
 */
public class OrientationHelper {

  private Fragment fragment;
  private boolean enabled = false;
  /**
   * -1 matches no orientation, so the first change while enabled always triggers the transaction.
   */
  private int lastOrientation = -1;

  public OrientationHelper(Fragment fragment) {
    this.fragment = fragment;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void handleConfiguration(Configuration newConfig) {
    // Acts only while enabled, and only when the orientation differs from the last one handled.
    if (enabled && (lastOrientation != newConfig.orientation)) {
      lastOrientation = newConfig.orientation;
      try {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.detach(fragment);
        ft.attach(fragment);
        ft.commitAllowingStateLoss();
        ScreenFragment.hideSoftInput(fragment.getActivity());
      } catch (Exception e) {
        // Failures are reported, not thrown, so a configuration change can't crash here.
        Logger.reportException(e);
      }
    }
  }

  private FragmentManager getFragmentManager() {
    // A nested fragment belongs to its parent's child manager, so the transaction must go there.
    return fragment.getParentFragment() != null ?
      fragment.getParentFragment().getChildFragmentManager() : fragment.getFragmentManager();
  }
}
