/*
 * Keeps the first non-null response so later reads skip reloading. hasData fills this cache, and
 * getResult serves from it, falling back to the subclass's loadResponse.
 */
package ru.raltenor.base.services.handlers;

import android.net.Uri;

/**
 * для кеширования
 */
public abstract class CachedResponseHandler<Response> extends ResponseHandler<Response> {

    private Response cachedResponse;


    @Override
    public boolean hasData() {
        cachedResponse = getResult();
        return cachedResponse != null;
    }


    public void deleteAll(Class klass) {
        Uri uri = getContentUri(klass);
        getContext().getContentResolver().delete(uri, null, null);
    }


    /**
     * Being final, it replaces the parent's stored result, so handleResult returns the cached or
     * freshly loaded response rather than the value given to setResult.
     */
    @Override
    public final Response getResult() {
        return cachedResponse != null
                ? cachedResponse
                : loadResponse();
    }

    /**
     * загрузить ответ, если он ещё не закеширован
     */
    protected abstract Response loadResponse();

    /**
     * authority провайдера, с которым нужно работать
     */
    protected abstract String getAuthority();

}
