/*
 * Adds nothing to LegalRemoteTask beyond handing it the ViewHost.
 */
package ru.raltenor.maps.ux.geopoints;

import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.common.LegalRemoteTask;

public class GeoPointModel extends LegalRemoteTask {

    public GeoPointModel(ViewHost host) {
        super(host);
    }

}
