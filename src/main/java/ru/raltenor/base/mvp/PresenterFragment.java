/*
 * Fragment base that owns a main presenter plus other registered presenters and forwards the
 * fragment lifecycle to all of them. Attach and resume both call start(), which resumes every
 * presenter once per STARTED phase. onStop pauses them all. State save and restore reach each
 * presenter in list order. onDestroy unregisters and destroys them.
 */
package ru.raltenor.base.mvp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.raltenor.base.fragment.ScreenFragment;

public abstract class PresenterFragment<P extends Presenter> extends ScreenFragment implements ViewHost {

  private enum PresenterState {
    NONE, STARTED, STOPPED
  }

  private P presenter;
  private List<Presenter> presenters = new ArrayList<>();
  /**
   * Last lifecycle phase forwarded to the presenters, read by start() and addPresenter; it stays
   * NONE until the first attach or resume.
   */
  private PresenterState state = PresenterState.NONE;

  /**
   * Creates the main presenter lazily through createPresenter(), and creates a new one once the
   * previous instance was destroyed.
   */
  public P getPresenter() {
    if (isInvalid(presenter)) {
      removePresenter(presenter);
      presenter = createPresenter();
      addPresenter(presenter);
    }
    return presenter;
  }

  public boolean isInvalid(Presenter oldPresenter) {
    return PresenterUtil.isNullOrDestroyed(oldPresenter);
  }

  public void addPresenter(Presenter presenter) {
    if (!presenters.contains(presenter)) {
      presenters.add(presenter);
      // A presenter added after start() gets resume() and one added after onStop() gets pause(),
      // matching what the others already received. In NONE nothing is forwarded.
      switch (state) {
        case NONE:
          break;
        case STARTED:
          presenter.resume();
          break;
        case STOPPED:
          presenter.pause();
          break;
      }
    }
  }

  public void removePresenter(Presenter presenter) {
    presenters.remove(presenter);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // All presenters write into the same Bundle, so their keys must not collide.
    for (int i = 0; i < presenters.size(); i++) {
      presenters.get(i).saveState(outState);
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // savedInstanceState is null when there is no saved state, and it is passed on as is.
    for (int i = 0; i < presenters.size(); i++) {
      presenters.get(i).restoreState(savedInstanceState);
    }
  }

  public abstract P createPresenter();

  @Override
  public Context getContext() {
    // getActivity returns null while the fragment is not attached.
    return getActivity();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    start();
  }

  @Override
  public void onResume() {
    super.onResume();
    start();
  }

  /**
   * Called from both onAttach and onResume; the state check keeps presenters from being resumed
   * twice in a row.
   */
  protected void start() {
    if (!PresenterState.STARTED.equals(state)) {
      state = PresenterState.STARTED;

      for (int i = 0; i < presenters.size(); i++) {
        presenters.get(i).resume();
      }
    }
  }


  @Override
  public void onStop() {
    super.onStop();

    state = PresenterState.STOPPED;
    for (int i = 0; i < presenters.size(); i++) {
      presenters.get(i).pause();
    }
  }

  @Override
  public void onDestroy() {
    // The field is cleared first, so a later getPresenter creates a fresh presenter instead of
    // returning the destroyed one.
    P p = presenter;
    presenter = null;
    if (p != null) {
      p.destroy();
    }

    // Each presenter is removed before it is destroyed, so the loop ends with an empty list.
    while (!presenters.isEmpty()) {
      Presenter old = presenters.get(0);
      removePresenter(old);
      old.destroy();
    }

    super.onDestroy();
  }
}
