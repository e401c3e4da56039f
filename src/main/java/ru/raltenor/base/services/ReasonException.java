/*
 * A runtime exception that carries what to tell the user about a failed request. A reason is
 * either a string resource id or a literal text. The int constructor maps a server error code to a
 * reason, and the Throwable constructor classifies a network or parsing failure. getReasonText
 * turns the stored reason into display text, preferring an explicit description. Codes 1 and 5
 * also set authRequired.
 */
package ru.raltenor.base.services;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ru.raltenor.resources.ResourceIds.AllStringIds;

public class ReasonException extends RuntimeException {

    /**
     * These public fields are set directly by callers, not by the constructors. Only description
     * is read in this class, and a non-empty description overrides the resolved reason.
     */
    public String description;
    public Integer code;
    public int status;
    public String source;
    public String details;
    public long timestamp;
    /**
     * Holds either an Integer resource id or a String. Any other type yields no text from
     * getReasonText.
     */
    private Object reason;
    private boolean authRequired = false;

    public ReasonException(int errorType, String errorString) {
        super();
        setReason(errorType, errorString);
    }

    public ReasonException(Throwable throwable) {
        super(throwable);
        resolveReason(throwable);
    }

    private void resolveReason(Throwable throwable) {
        // Order matters, because UnknownHostException, SocketTimeoutException and Gson's
        // MalformedJsonException are all IOExceptions. MalformedJsonException must be tested
        // before the general IOException branch, or it would be reported as a connection error.
        if (throwable instanceof UnknownHostException) {
            reason = AllStringIds.error_internet;
        } else if (throwable instanceof SocketTimeoutException) {
            reason = AllStringIds.error_internet;
        } else if (throwable instanceof MalformedJsonException) {
            reason = AllStringIds.error_server_down;
        } else if (throwable instanceof IOException) {
            reason = AllStringIds.error_internet;
        } else {
            reason = AllStringIds.error_other;
        }
    }


    /**
     * Коды ошибок:
     * 1 - нужна обязательная авторизация
     * 2 - внутренняя ошибка сервера
     * 3 - превышено количество попыток
     * 4 - некорректные параметры запроса
     * 5 - время сессии истекло
     * 6 - неверный логин или пароль
     * 7 - функция не поддерживается
     * 8 - нет демо-контента
     * <p>
     * 1000 - показываем пользователю текст из errorString
     */
    private void setReason(int errorType, String errorString) {
        // Codes outside the listed ones, including 0 and negatives, fall to the generic try-later
        // message. Code 5 uses the server's text when there is any. For example, (5, "") gives the
        // session-expired resource, while (5, "Session ended") gives that text.
        switch (errorType) {
            case 1:
                authRequired = true;
                reason = AllStringIds.error_authorization_required;
                break;
            case 2:
                reason = AllStringIds.error_internal_server;
                break;
            case 3:
                reason = AllStringIds.error_atempts_exceeded;
                break;
            case 4:
                reason = AllStringIds.error_wrong_param;
                break;
            case 5:
                authRequired = true;
                if (TextUtils.isEmpty(errorString)) {
                    reason = AllStringIds.login_session_expired;
                } else {
                    reason = errorString;
                }
                break;
            case 6:
                reason = AllStringIds.error_login_pass;
                break;
            case 7:
                reason = AllStringIds.error_unsupported;
                break;
            case 8:
                reason = AllStringIds.no_demo_content;
                break;
            case 1000:
                reason = errorString;
                break;
            default:
                reason = AllStringIds.error_server_try_later;
        }
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * An error that needs a new login ends the task before it is reported.
     */
    public boolean isFatal() {
        return authRequired;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public String getReasonText(Context context) {
        // Resolution order: a non-empty description wins, then a String reason as is, then an
        // Integer reason looked up through the context. The result can be null, for example code
        // 1000 with null text and no description.
        String text = description;
        if (TextUtils.isEmpty(text) && reason != null) {
            if (reason instanceof String) {
                text = (String) reason;
            } else if (reason instanceof Integer) {
                text = context.getString((Integer) reason);
            }
        }
        return text;
    }

}
