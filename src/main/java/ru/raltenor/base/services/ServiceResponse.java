/*
 * Base for server replies that carry an error code and text. A positive code or any non-empty
 * description counts as an error, and throwIfError turns that into a ReasonException.
 */
package ru.raltenor.base.services;

import android.text.TextUtils;

import java.io.Serializable;

public class ServiceResponse implements Serializable {
    public Integer errorCode;
    public String errorDesc;

    public boolean hasError() {
        // For example, code 0 with empty text is no error, but code 0 with text "x" is an error.
        return errorCode != null && errorCode > 0 || !TextUtils.isEmpty(errorDesc);
    }

    public void  throwIfError() {
        if (hasError()) {
            throw new ReasonException(errorCode, errorDesc);
        }
    }

    public boolean isBadTicketError() {
        // Codes 5 and 1 are the ones for which ReasonException sets authRequired.
        return errorCode != null && (errorCode == 5 || errorCode == 1);
    }

    public static final ServiceResponse EMPTY_RESPONSE = new ServiceResponse();
}
