/*
 * Presents one office. requestOfficeStatus and requestOffice call OfficeDetailsModel through
 * delegate, and each call gets a fresh ModelCallback. When a result arrives, the callback ends the
 * view's loading state. If rows came back, it maps the first row to a GeoPoint through
 * EntityAdapter and hands it to the view, which is reached through getView().
 */
package ru.raltenor.maps.ux.geopoints.office;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.common.TaskCallback;
import ru.raltenor.maps.providers.adapters.EntityAdapter;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ui.results.CursorResult;

public class OfficeDetailsPresenter extends Presenter<OfficeDetailsView, OfficeDetailsModel> {

    public OfficeDetailsPresenter(OfficeDetailsModel model, OfficeDetailsView view) {
        super(model, view);
    }

    /**
     * Reads only the first row, so the cursor must not be empty.
     */
    private GeoPoint extractGeoPoint(CursorResult result) {
        // A new adapter is built on every extraction; readNew returns a general type, which the
        // cast narrows to GeoPoint.
        TableMapper tableMapper = new EntityAdapter(GeoPoint.class);
        result.cursor.moveToFirst();
        return (GeoPoint) tableMapper.readNew(result.cursor);
    }

    private class ModelCallback extends TaskCallback {

        public ModelCallback() {
            // The base callback is given the presenter's view once, when the callback is
            // constructed.
            super(OfficeDetailsPresenter.this.getView());
        }

        /**
         * Nothing is signalled here; requestOfficeStatus calls onLoadStarted itself before
         * starting the request.
         */
        @Override
        public void onStart() {
        }

        /**
         * onLoadFinished is called before the emptiness check, so the view leaves loading even for an
         * empty result. Only a non-empty result is closed here, after its point is read.
         */
        public void handleResult(CursorResult result) {
            OfficeDetailsPresenter.this.getView().onLoadFinished();
            if (!result.isEmpty()) {
                OfficeDetailsPresenter.this.getView().onGeoPointReceived(extractGeoPoint(result));
                result.close();
            }
        }

        @Override
        public void onResult(Object result) {
            // The cast relies on both model methods used by this presenter being typed to deliver
            // a CursorResult.
            handleResult((CursorResult) result);
        }
    }

    /**
     * requestOfficeStatus goes through loadOfficeDetails and signals onLoadStarted. requestOffice goes
     * through loadStoredOffice without it.
     */
    public void requestOfficeStatus(Long id) {
        getView().onLoadStarted();
        delegate.loadOfficeDetails(new ModelCallback(), id);
    }

    public void requestOffice(Long id) {
        delegate.loadStoredOffice(new ModelCallback(), id);
    }
}
