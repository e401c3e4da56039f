/*
 * Runs one load for a request. The constructor copies request, handler and listener from
 * LoadParams and binds the handler to the QueuedService policy and the request before anything
 * runs. execute notifies start, then produces one of three results: the handler's empty response
 * when offline, a non-null result the handler already holds, or a result fetched through an
 * executor the policy creates. Results and errors go to the optional listener, and a fatal
 * ReasonException also tells the policy the task is done.
 */
package ru.raltenor.base.services;

import okhttp3.OkHttpClient;

import ru.raltenor.base.services.executor.RequestExecutor;
import ru.raltenor.base.services.handlers.ResponseHandler;
import ru.raltenor.base.services.request.BaseRequest;
import ru.raltenor.util.ExecutionTimer;
import ru.raltenor.util.Logger;

/**
 * Здание: Реализует Загрузку данных двумя методами из кэша ответов и из сети
 * Наследует: Object
 */
@SuppressWarnings({"unchecked"})
class LoadTask {
    private ResultHandler listener;
    private QueuedService policy;
    private OkHttpClient client;
    private BaseRequest request;
    private ResponseHandler handler;

    public LoadTask(QueuedService policy, LoadParams params, OkHttpClient client) {
        listener = params.listener;
        this.policy = policy;
        this.client = client;
        request = params.request;
        handler = params.handler;
        handler.setContext(policy);
        // Binding the request here lets HttpRequestExecutor read it back through
        // handler.getRequest() when it fills error details.
        handler.setRequest(params.request);
    }

    private void notifyStart() {
        if (listener != null)
            listener.notifyStart();
    }

    private void notifySuccess(Object result) {
        if (listener != null)
            listener.notifyResult(result);
    }

    private void notifyError(ReasonException error) {
        // onTaskDone runs only for fatal errors, and before the listener hears of the error.
        if (error.isFatal()) {
            policy.onTaskDone();
        }
        if (listener != null)
            listener.notifyError(error);
    }

    // Order is start notice, then the empty response when the policy is offline, else the
    // handler's existing result, else the network. A ReasonException is dropped silently when the
    // policy asks to retry. Any other exception is reported and wrapped.
    protected void execute() {
        notifyStart();
        try {
            if (isOffline()) {
                notifySuccess(handler.emptyResponse());
            } else {
                if (!loadFromCache()) {
                    loadRemote();
                }
            }
        } catch (ReasonException reason) {
            if (policy.shouldRetry())
                return;
            notifyError(reason);
        } catch (Exception e) {
            Logger.reportException(e);
            notifyError(new ReasonException(e));
        }
    }

    public boolean isOffline() {
        return policy.isOffline();
    }

    private void loadRemote() {
        notifySuccess(fetchRemote());
    }

    /**
     * Отдаёт результат обработчика, если он уже есть.
     */
    private boolean loadFromCache() {
        boolean hasFreshData = false;
        if (handler.hasData()) {
            try {
                Object result = handler.getResult();
                // If the handler reports data but returns null, the network load runs. An
                // exception from getResult is only logged, so the network load still runs then
                // too.
                if (result != null) {
                    notifySuccess(result);
                    hasFreshData = true;
                }
            } catch (Exception e) {
                Logger.reportException(e);
            }
        }
        return hasFreshData;
    }

    private Object fetchRemote() {
        RequestExecutor executor = policy.createExecutor(request);
        policy.createTask(request);
        // The timer covers only executor.execute and is logged under the name remoteLoad.
        ExecutionTimer timer = new ExecutionTimer("remoteLoad", true);
        Object result = executor.execute(request, handler);
        timer.logElapsed();
        pause();
        return result;
    }

    private static void pause() {
        sleep(1000);
    }

    private static void sleep(long ms) {
    }
}
