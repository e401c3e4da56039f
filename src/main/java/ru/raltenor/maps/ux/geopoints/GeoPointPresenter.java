/*
 * Presenter pairing a GeoPointView with a GeoPointModel, adding nothing to the base Presenter.
 */
package ru.raltenor.maps.ux.geopoints;

import ru.raltenor.base.mvp.Presenter;

public class GeoPointPresenter extends Presenter<GeoPointView, GeoPointModel> {

    public GeoPointPresenter(GeoPointModel delegate, GeoPointView host) {
        super(delegate, host);
    }

}
