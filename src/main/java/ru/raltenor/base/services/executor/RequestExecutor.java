/*
 * Abstract strategy that runs a BaseRequest and returns whatever the given handler produces from
 * the response.
 */
package ru.raltenor.base.services.executor;

import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.handlers.ResponseHandler;
import ru.raltenor.base.services.request.BaseRequest;

public abstract class RequestExecutor {

    public abstract Object execute(BaseRequest request, ResponseHandler handler) throws ReasonException;
}
