/*
 * View contract for office services: load-progress and state-saving callbacks, plus showServices
 * for the loaded response.
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.mvp.LoadCallbacks;
import ru.raltenor.base.mvp.StateSavable;
import ru.raltenor.maps.ui.results.ServicesResponse;

public interface OfficeServicesView extends LoadCallbacks, StateSavable {

    void showServices(ServicesResponse response);
}
