/*
 * Saves and restores state in a Bundle; PresenterFragment drives it through Presenter.
 */
package ru.raltenor.base.mvp;

import android.os.Bundle;

public interface StateSavable {
  void saveState(Bundle bundle);

  void restoreState(Bundle bundle);
}
