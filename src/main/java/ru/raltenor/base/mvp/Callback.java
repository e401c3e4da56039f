package ru.raltenor.base.mvp;

import ru.raltenor.base.services.ReasonException;

/**
 * The outcome of one request, delivered through ViewHost.post. A task's start event arrives as
 * onStart.
 */
public interface Callback<Result, Progress> {
  void onStart();

  void onProgress(Progress progress);

  void onError(ReasonException exception);

  void onResult(Result results);
}
