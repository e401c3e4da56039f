/*
 * execute wraps each Callback in a ResultRelay, registers it, and enqueues the request on
 * QueuedService with that relay behind a ResultHandler. Each relay either posts events to the
 * ViewHost or, while paused, stores them in its ResultBuffer and lists itself in deferred for
 * resume to flush. Disposable results are tracked as the current and previous views, so a view
 * replaced by a newer result is disposed after that result's callback runs. release disposes both
 * views and makes the checked accessors throw.
 */
package ru.raltenor.base.mvp;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.raltenor.base.services.QueuedService;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.ResultHandler;
import ru.raltenor.base.services.TaskCallback;
import ru.raltenor.base.services.request.BaseRequest;
import ru.raltenor.base.services.handlers.ResponseHandler;

/**
 * Runs requests through QueuedService and routes their events to a Callback. While paused is
 * true, events are buffered per request. resume() replays them, and events after that are posted
 * straight to the host.
 */
public abstract class BasePresenter {
  private static final String TAG = BasePresenter.class.getSimpleName();

  private ViewHost host;
  /**
   * Relays of requests that have not yet succeeded or failed; a relay removes itself on its first
   * success or error.
   */
  private List<TaskCallback> callbacks = new ArrayList<>();
  /**
   * Relays holding buffered events, each listed at most once, in the order they first buffered
   * while paused.
   */
  private List<TaskCallback> deferred = new ArrayList<>();
  /**
   * previousView is the Disposable result that currentView replaced; it is disposed once the newer
   * result's callback has run.
   */
  private Disposable previousView;
  private Disposable currentView;
  private boolean released = false;
  /**
   * Starts true, so events arriving before the first resume() are buffered, not delivered.
   */
  private boolean paused = true;

  public BasePresenter(ViewHost host) {
    this.host = host;
  }

  public ViewHost getHost() {
    checkNotReleased();
    return host;
  }

  public Context getContext() {
    checkNotReleased();
    return host == null ? null : host.getContext();
  }

  protected abstract Intent createIntent();

  /**
   * Requires that release() has not been called. The relay reaches QueuedService through a
   * ResultHandler, and its events follow the paused rules in ResultRelay.
   */
  public final void execute(BaseRequest request, ResponseHandler handler, Callback callback) {
    checkNotReleased();
    TaskCallback relay = new ResultRelay(this, callback);

    callbacks.add(relay);
    QueuedService.enqueue(getContext(), request, handler, new ResultHandler(relay), createIntent());
  }

  public void disposePreviousView() {
    if (previousView != null) {
      previousView.dispose();
      previousView = null;
    }
  }

  public void disposeCurrentView() {
    if (currentView != null) {
      currentView.dispose();
      currentView = null;
    }
  }

  /**
   * After this call, getHost, getContext, execute and setView throw. Relays drop later start,
   * progress and error events, and dispose Disposable results.
   */
  public void release() {
    disposePreviousView();
    disposeCurrentView();
    released = true;
  }

  /**
   * Only Disposable results change the views. With results A then B: after A, current is A. For B,
   * any leftover previous view is disposed, A becomes previous and B becomes current, and A is
   * disposed in the finally block after B's onResult.
   */
  private void setView(Object view) {
    checkNotReleased();
    if (view != null && view instanceof Disposable) {
      disposePreviousView();
      previousView = currentView;
      currentView = (Disposable) view;
    }
  }

  private void checkNotReleased() {
    if (released) {
      throw new RuntimeException("Presenter " + getClass().getSimpleName() + " was released.");
    }
  }

  private boolean isReleased() {
    return released;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
    // Drains the queue from the head. flush replays while paused is false, so replayed events go
    // to the host instead of being queued again.
    for (; !deferred.isEmpty(); ) {
      TaskCallback callback = deferred.remove(0);
      if (callback instanceof ResultRelay) {
        ResultRelay relay = (ResultRelay) callback;
        relay.flush();
      }
    }
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Links one request to its Callback and buffers that request's events while the presenter is
   * paused.
   */
  private static class ResultRelay implements TaskCallback {
    private BasePresenter presenter;
    private Callback callback;

    private ResultBuffer buffer = new ResultBuffer();

    public ResultRelay(BasePresenter presenter, Callback callback) {
      this.callback = callback;
      this.presenter = presenter;
    }

    @Override
    public void onStart() {
      // Events for a released presenter are dropped.
      if (!presenter.isReleased()) {
        if (presenter.isPaused()) {
          enqueue();
          buffer.onStart();
        } else {
          // The start event reaches the Callback as onStart.
          presenter.getHost().post(new Runnable() {
            @Override
            public void run() {
              callback.onStart();
            }
          });
        }
      }
    }

    @Override
    public void onProgress(final Object progress) {
      if (!presenter.isReleased()) {
        if (presenter.isPaused()) {
          enqueue();
          buffer.onProgress(progress);
        } else {
          presenter.getHost().post(new Runnable() {
            @Override
            public void run() {
              callback.onProgress(progress);
            }
          });
        }
      }
    }

    @Override
    public void onSuccess(final Object result) {
      // The relay leaves callbacks on its first success, whether that success is delivered now or
      // buffered; the replayed call from flush finds nothing left to remove.
      detach();
      if (presenter.isReleased()) {
        // No view will take the result after release, so a Disposable result is disposed here.
        if (result instanceof Disposable) {
          ((Disposable) result).dispose();
        }
      } else {
        if (presenter.isPaused()) {
          enqueue();
          buffer.onSuccess(result);
        } else {
          // The view is swapped before posting, so when the runnable runs, currentView already
          // holds this result.
          presenter.setView(result);
          presenter.getHost().post(new Runnable() {
            @Override
            public void run() {
              try {
                // Release can happen between post and run, so it is checked again. The finally
                // block disposes the previous view even when the callback is skipped or throws.
                if (!presenter.isReleased()) {
                  callback.onResult(result);
                }
              } finally {
                presenter.disposePreviousView();
              }
            }
          });
        }
      }
    }

    @Override
    public void onError(final ReasonException error) {
      detach();
      if (!presenter.isReleased()) {
        if (presenter.isPaused()) {
          enqueue();
          buffer.onError(error);
        } else {
          presenter.getHost().post(new Runnable() {
            @Override
            public void run() {
              // Rechecked because release can happen after posting.
              if (!presenter.isReleased()) {
                callback.onError(error);
              }
            }
          });
        }
      }
    }

    private void detach() {
      presenter.callbacks.remove(this);
    }

    /**
     * The contains check keeps one entry per relay, so all of a request's events are flushed
     * together in a single pass.
     */
    private void enqueue() {
      if (!presenter.deferred.contains(this)) {
        presenter.deferred.add(this);
      }
    }

    /**
     * Replays events by kind, not in arrival order: start, then progresses in order, then results,
     * then errors. Each replayed event goes back through the handlers above. They post to the host
     * because resume clears paused first. If the presenter was released in the meantime, they drop
     * the event instead, and Disposable results are disposed.
     */
    public void flush() {
      if (buffer.isStarted()) {
        onStart();
        buffer.clearStarted();
      }

      if (buffer.hasProgresses()) {
        for (Object progress : buffer.getProgresses()) {
          onProgress(progress);
        }

        buffer.clearProgresses();
      }

      if (buffer.hasResults()) {
        for (Object result : buffer.getResults()) {
          onSuccess(result);
        }

        buffer.clearResults();
      }

      if (buffer.hasErrors()) {
        for (ReasonException error : buffer.getErrors()) {
          onError(error);
        }

        buffer.clearErrors();
      }
    }
  }

  /**
   * Holds a request's events by kind. started records that onStart arrived. Lists are created on
   * first use, and the getters return copies.
   */
  private static class ResultBuffer implements TaskCallback {
    private boolean started = false;
    private ArrayList progresses;
    private ArrayList results;
    private ArrayList<ReasonException> errors;

    @Override
    public void onStart() {
      started = true;
    }

    @Override
    public void onProgress(Object progress) {
      if (progresses == null) {
        progresses = new ArrayList();
      }

      progresses.add(progress);
    }

    @Override
    public void onSuccess(Object result) {
      if (results == null) {
        results = new ArrayList();
      }

      results.add(result);
    }

    @Override
    public void onError(ReasonException error) {
      if (errors == null) {
        errors = new ArrayList<ReasonException>();
      }

      errors.add(error);
    }

    public boolean isStarted() {
      return started;
    }

    public boolean hasProgresses() {
      return progresses != null && !progresses.isEmpty();
    }

    public boolean hasResults() {
      return results != null && !results.isEmpty();
    }

    public boolean hasErrors() {
      return errors != null && !errors.isEmpty();
    }

    public Collection<Object> getProgresses() {
      return progresses == null ? Collections.EMPTY_LIST : new ArrayList<Object>(progresses);
    }

    public Collection<Object> getResults() {
      return results == null ? Collections.EMPTY_LIST : new ArrayList<Object>(results);
    }

    public Collection<ReasonException> getErrors() {
      return errors == null ? Collections.EMPTY_LIST : new ArrayList<ReasonException>(errors);
    }

    public void clearStarted() {
      started = false;
    }

    /**
     * Lists are emptied, not dropped, so a later pause reuses them.
     */
    public void clearProgresses() {
      if (progresses != null) {
        progresses.clear();
      }
    }

    public void clearResults() {
      if (results != null) {
        results.clear();
      }
    }

    public void clearErrors() {
      if (errors != null) {
        errors.clear();
      }
    }
  }

}
