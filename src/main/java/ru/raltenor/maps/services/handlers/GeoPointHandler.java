/*
 * Base for cached response handlers whose data lives in the DbGeoPoints provider. During
 * preparation a ResponseErrorChecker throws a ReasonException for a ServiceResponse that reports
 * an error. Table classes map to content URIs through DbGeoPoints.getEntityUri.
 */
package ru.raltenor.maps.services.handlers;

import android.net.Uri;

import ru.raltenor.base.services.handlers.CachedResponseHandler;
import ru.raltenor.maps.providers.DbGeoPoints;

public abstract class GeoPointHandler<Response> extends CachedResponseHandler<Response> {

    private ResponseErrorChecker errorChecker = new ResponseErrorChecker(this);

    @Override
    protected void onComplete (Object response) {
        errorChecker.validate(response);
    }

    @Override
    protected void onPrepare (Object response) {
        errorChecker.handleResponse(response);
    }

    @Override
    protected String getAuthority () {
        return DbGeoPoints.authority;
    }

    @Override
    public Uri getContentUri (final Class tableType) {
        return DbGeoPoints.getEntityUri(tableType);
    }
}
