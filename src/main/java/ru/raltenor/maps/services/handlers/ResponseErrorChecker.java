/*
 * Turns a service-level error carried inside a parsed response into a thrown ReasonException. Only
 * ServiceResponse instances are examined; any other object passes both entry points untouched. The
 * exception gets the error code and text, plus the owning handler's request path and body when
 * that handler has a request.
 */
package ru.raltenor.maps.services.handlers;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import okhttp3.RequestBody;

import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.ServiceResponse;
import ru.raltenor.base.services.handlers.ResponseHandler;
import ru.raltenor.maps.R;

public class ResponseErrorChecker {

    private final ResponseHandler owner;

    public ResponseErrorChecker(ResponseHandler owner) {
        this.owner = owner;
    }

    public void validate(Object result) {
        if (!this.isResponse(result)) {
            return;
        }
        this.hasError((ServiceResponse)result);
    }

    public void handleResponse(Object result) {
        if (!this.isResponse(result)) {
            return;
        }
        ServiceResponse response = (ServiceResponse)result;
        this.onPrepare(response);
        if (response.hasError()) {
            // errorCode is unboxed here, so a response that reports an error must also carry a
            // non-null code.
            ReasonException exception = new ReasonException(response.errorCode.intValue(), response.errorDesc);
            exception.timestamp = System.currentTimeMillis();
            if (this.owner.getRequest() != null) {
                exception.source = this.owner.getRequest().getPath();
                // The request is rebuilt with the owner's context only to capture its body text
                // for the exception details.
                RequestBody body = this.owner.getRequest().buildRequest(this.owner.getContext()).body();
                if (body != null) {
                    exception.details = this.owner.getRequest().bodyToString(body);
                }
            }
            // status is fixed at 200; the failure itself is described only by code and
            // description.
            exception.status = HttpURLConnection.HTTP_OK;
            exception.code = response.errorCode;
            String message = exception.getReasonText(this.owner.getContext());
            // Example: code 1000 keeps the raw errorDesc even when a reason text exists. Any other
            // code that has a reason text gets the formatted resource string, which combines
            // errorDesc with that text.
            if (TextUtils.isEmpty(message) || response.errorCode.intValue() == 1000) {
                exception.description = response.errorDesc;
            } else {
                exception.description = this.owner.getContext().getString(R.string.maoni_feedback_message_desc, response.errorDesc, message);
            }
            throw exception;
        }
    }

    private void onPrepare(ServiceResponse response) {
    }

    private boolean hasError(ServiceResponse response) {
        return response.hasError();
    }

    private boolean isResponse(Object result) {
        return result instanceof ServiceResponse;
    }

}
