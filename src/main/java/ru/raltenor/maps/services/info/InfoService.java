package ru.raltenor.maps.services.info;

import android.content.Context;

import ru.raltenor.base.services.ClientInfo;
import ru.raltenor.base.services.request.UidRequest;
import ru.raltenor.maps.services.GeoPointSettings;
import ru.raltenor.util.Logger;

/**
 * Base for all Info requests. Every endpoint path gets the GeoPointSettings base URL put in front of
 * it.
 */
public class InfoService extends UidRequest {

    @Override
    public String getPath() {
        return getBaseUrl() + super.getPath();
    }

    public String getBaseUrl() {
        return GeoPointSettings.baseUrl;
    }

    /**
     * Returns null if building the user agent fails. The exception is only reported.
     */
    @Override
    public String computeUserAgent(Context context) {
        try {
            return new ClientInfo(context)
                    .withSuffix("release")
                    .buildUserAgent();
        } catch (Exception e) {
            Logger.reportException(e);
        }

        return null;
    }

}
