/*
 * Holds the null-or-destroyed check PresenterFragment uses before recreating its presenter.
 */
package ru.raltenor.base.mvp;

public class PresenterUtil<P extends Presenter> {

  public static boolean isNullOrDestroyed(Presenter presenter) {
    return presenter == null || presenter.isDestroyed();
  }
}
