/*
 * Request base that fills the uid form parameter from UidProvider every time a request is built,
 * before the parent adds headers and body; a null uid fails the build.
 */
package ru.raltenor.base.services.request;

import android.content.Context;

import okhttp3.Request;

import ru.raltenor.prefs.UidProvider;

/**
 * Запрос с параметром uid
 * Наследует: BaseRequest
 */
public abstract class UidRequest extends BaseRequest {
    @Param
    public String uid;

    @Override
    public Request buildRequest(Context context) {
        uid = UidProvider.getUid(context);
        return super.buildRequest(context);
    }
}
