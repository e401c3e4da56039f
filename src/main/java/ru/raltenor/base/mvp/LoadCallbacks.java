/*
 * Listener for load start, finish and failure reported as ReasonException.
 */
package ru.raltenor.base.mvp;

import ru.raltenor.base.services.ReasonException;

public interface LoadCallbacks {
  void onError(ReasonException reason);

  void onLoadStarted();

  void onLoadFinished();
}
