package ru.raltenor.base.mvp;

import android.os.Bundle;

/**
 * you can obtain marked interfaces by casting: MarkedInterface markedInterface = (MarkedInterface) view;  or presenter.view;
 */
public class Presenter<MVPView extends StateSavable, D extends BasePresenter> implements StateSavable {

  /**
   * getView and getDelegate may return null and throw after destroy().
   */
  protected MVPView view;
  protected D delegate;

  public Presenter(D delegate, MVPView view) {
    this.delegate = delegate;
    this.view = view;
  }

  /**
   * make sure to check obj is not null before using it
   *
   * @return return an object implementing MVPView marker interface
   */
  public MVPView getView() {
    checkNotDestroyed();
    return view;
  }

  /**
   * make sure to check obj is not null before using it
   *
   * @return return an object implementing D marker interface
   */
  public D getDelegate() {
    checkNotDestroyed();
    return delegate;
  }

  /**
   * Forwards to the delegate and throws after destroy().
   */
  public void resume() {
    getDelegate().resume();
  }

  public void pause() {
    getDelegate().pause();
  }

  @Override
  public void saveState(Bundle bundle) {
    checkNotDestroyed();
    getView().saveState(bundle);
  }

  @Override
  public void restoreState(Bundle bundle) {
    checkNotDestroyed();
    getView().restoreState(bundle);
  }

  /**
   * Once set, getView, getDelegate, saveState and restoreState throw. destroy itself does not
   * check, so it may run again.
   */
  private boolean destroyed = false;

  public void destroy() {
    destroyed = true;
    delegate.release();
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  private void checkNotDestroyed() {
    if (destroyed) {
      throw new RuntimeException("Presenter " + getClass().getSimpleName() + " was released.");
    }
  }
}
