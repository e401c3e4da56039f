/*
 * Callback contract for a task's start, progress, error and success events.
 */
package ru.raltenor.base.services;

public interface TaskCallback<Progress, Result> {
    void onStart();

    void onProgress(Progress progress);

    void onError(ReasonException error);

    void onSuccess(Result result);
}
