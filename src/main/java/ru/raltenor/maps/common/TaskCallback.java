package ru.raltenor.maps.common;

import ru.raltenor.base.mvp.Callback;
import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.services.ReasonException;

public abstract class TaskCallback<Result> implements Callback<Result, Void> {
    private LoadCallbacks taskListener;

    /**
     * The listener must be non-null, because onStart and onError dereference it.
     */
    public TaskCallback(LoadCallbacks taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    public void onStart() {
        taskListener.onLoadStarted();
    }

    /**
     * These tasks report no progress.
     */
    @Override
    public void onProgress(Void progress) {

    }

    @Override
    public void onError(ReasonException e) {
        // Marks the load finished before passing the error on.
        taskListener.onLoadFinished();
        taskListener.onError(e);
    }
}
