/*
 * Supplies the Context and runs posted actions; BasePresenter delivers every Callback invocation
 * through post.
 */
package ru.raltenor.base.mvp;

import android.content.Context;

public interface ViewHost {
  public Context getContext();

  public void post(Runnable action);
}
