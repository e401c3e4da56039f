/*
 * Runs a BaseRequest synchronously with OkHttp on the calling thread and hands the response body
 * stream to the handler for parsing. A status outside 200-299 becomes a ReasonException carrying
 * the HTTP status, the request URL and, when there is a body, its text from the request's
 * bodyToString. I/O failures are wrapped in a ReasonException too. Once the body stream is opened,
 * finally closes it whether parsing returns or throws.
 */
package ru.raltenor.base.services.executor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.handlers.ResponseHandler;
import ru.raltenor.base.services.request.BaseRequest;
import ru.raltenor.util.Logger;

public class HttpRequestExecutor extends RequestExecutor {
    private final String tag = HttpRequestExecutor.class.getSimpleName();
    private final OkHttpClient client;
    private final Context context;

    public HttpRequestExecutor(OkHttpClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public Object execute(BaseRequest request, ResponseHandler handler) throws ReasonException {
        Request httpRequest = request.buildRequest(context);
        return executeCall(httpRequest, handler);
    }

    protected Object executeCall(Request httpRequest, ResponseHandler handler) {
        InputStream responseStream = null;
        try {
            Response response = client
                    .newCall(httpRequest)
                    .execute();
            if (!response.isSuccessful()) {
                int httpCode = response.code();
                String message = response.message();
                // Code and message are read first, then the response is closed because no body is
                // consumed on this path.
                response.close();
                Logger.error(tag, "Http error: " + httpCode + " " + message);
                // код причины для HTTP-ошибок смещён на 2000
                ReasonException reasonException = new ReasonException(httpCode + 2000, message);
                // For example, a 404 gives reason code 2404, while status keeps 404.
                reasonException.status = httpCode;
                reasonException.source = httpRequest.url().toString();
                RequestBody requestBody = httpRequest.body();
                if (requestBody != null) {
                    // The body text is rebuilt by writing the OkHttp body again, through the
                    // request the handler was given.
                    reasonException.details = handler.getRequest().bodyToString(requestBody);
                }
                throw reasonException;
            }
            responseStream = response.body().byteStream();
            return handler.parseStream(responseStream);
        } catch (IOException e) {
            // executeCall declares no throws, so ReasonException is unchecked and the HTTP error
            // thrown above passes through this catch unchanged.
            throw new ReasonException(e);
        } finally {
            closeQuietly(responseStream);
        }
    }

    private void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.reportException(e);
            }
        }
    }
}
