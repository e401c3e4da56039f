/*
 * Carries the request, its response handler and the optional result listener to LoadTask, whose
 * constructor copies these fields. toString prints the listener's callback rather than the
 * listener itself, or null when there is no listener.
 */
package ru.raltenor.base.services;

import ru.raltenor.base.services.handlers.ResponseHandler;
import ru.raltenor.base.services.request.BaseRequest;

@SuppressWarnings("unchecked")
class LoadParams {
    BaseRequest request;
    ResponseHandler handler;
    ResultHandler listener;

    LoadParams(BaseRequest request, ResponseHandler handler, ResultHandler listener) {
        this.request = request;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public String toString() {
        return String.format("request=%s, handler=%s, listener=%s",
                request, handler, describeListener());
    }

    private String describeListener() {
        return listener == null ? "null" : String.valueOf(listener.getCallback());
    }
}
