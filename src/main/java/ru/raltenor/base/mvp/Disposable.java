/*
 * Implemented by results BasePresenter disposes when replaced or after release.
 */
package ru.raltenor.base.mvp;

public interface Disposable {
  public void dispose();
}
