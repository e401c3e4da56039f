/*
 * Loads an office's services and hands them to its view. loadServices marks the view as loading
 * and asks the OfficeDetailsModel delegate to fetch, passing a ServicesCallback. When that
 * callback gets a result, it casts the result to ServicesResponse, tells the view that loading has
 * finished, and then shows the services.
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.ui.results.ServicesResponse;
import ru.raltenor.util.Logger;

public class OfficeServicesPresenter extends Presenter<OfficeServicesView, OfficeDetailsModel> {

    private static final String tag = OfficeServicesPresenter.class.getSimpleName();

    public OfficeServicesPresenter(OfficeDetailsModel delegate, OfficeServicesView view) {
        super(delegate, view);
    }

    public void loadServices(Long officeId) {
        Logger.debug(tag, "loadOfficeServices");

        getView().onLoadStarted();
        delegate.loadOfficeServices(new ServicesCallback(), officeId);
    }

    private class ServicesCallback extends TaskCallback {

        @Override
        public void onResult(Object response) {
            onServicesLoaded((ServicesResponse) response);
        }

        public ServicesCallback() {
            // The presenter's current view is handed to TaskCallback at construction time.
            super(OfficeServicesPresenter.this.getView());
        }

        public void onServicesLoaded(ServicesResponse response) {
            Logger.debug(tag, "onLoadProcessUIResponse");

            OfficeServicesPresenter.this.getView().onLoadFinished();
            OfficeServicesPresenter.this.getView().showServices(response);
        }
    }

}
