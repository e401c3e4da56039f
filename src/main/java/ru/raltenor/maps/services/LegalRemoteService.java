/*
 * Queued service that sends every request over HTTP and never reports itself offline. Each request
 * is used unchanged as its own task. All requests share one HttpRequestExecutor, which getExecutor
 * builds on first use from getClient() and this service. Redelivery is always requested, and
 * onTaskDone does nothing after a task ends.
 */
package ru.raltenor.maps.services;

import okhttp3.OkHttpClient;

import ru.raltenor.base.services.QueuedService;
import ru.raltenor.base.services.executor.HttpRequestExecutor;
import ru.raltenor.base.services.executor.RequestExecutor;
import ru.raltenor.base.services.request.BaseRequest;

public class LegalRemoteService extends QueuedService {

    private HttpRequestExecutor executor;

    @Override
    public boolean isOffline() { return false; }

    @Override
    protected BaseRequest createTask(BaseRequest request) {
        return request;
    }

    @Override
    protected RequestExecutor createExecutor(BaseRequest baseRequest) {
        return getExecutor();
    }

    @Override
    public boolean shouldRedeliver() {
        return true;
    }

    public HttpRequestExecutor getExecutor () {
        if (executor == null) {
            executor = new HttpRequestExecutor(getClient(), this);
        }
        return executor;
    }

    @Override
    protected void onTaskDone() {
    }

    @Override public synchronized OkHttpClient.Builder buildClient (boolean verify) {
        return super.buildClient(verify);
    }
}
