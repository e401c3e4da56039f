/*
 * Writes a downloaded ObjectsResponse into the DbGeoPoints provider in four passes: ATMs, offices,
 * services and service links. In each pass, live items go into one bulk insert. Items flagged
 * deleted become batch deletes, applied right after that insert; in silent mode they are skipped
 * and no batch is opened. The update time is saved to MainPrefs at the end when present. hasData
 * is always false, and loadObjects returns null, so nothing is loaded here.
 */
package ru.raltenor.maps.services.handlers.geopoints;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.handlers.GeoPointTaskHandler;
import ru.raltenor.maps.services.responses.geopoints.AtmItemResponse;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.ObjectsResponse;
import ru.raltenor.maps.services.responses.geopoints.OfficeItemResponse;
import ru.raltenor.maps.services.responses.geopoints.ServiceItem;
import ru.raltenor.maps.services.responses.geopoints.ServiceLinkItem;
import ru.raltenor.maps.ux.geopoints.list.GeoPointType;
import ru.raltenor.util.GsonUtils;

@ResponseClass(ObjectsResponse.class)
public class GeoPointSynchronizer extends GeoPointTaskHandler {

    private final String tag = GeoPointSynchronizer.class.getSimpleName();
    private com.google.gson.Gson gson = GsonUtils.getGson();
    /**
     * False with the default constructor; each written ATM and office then gets distanceFromMe 0,
     * while true leaves the field as GeoPoint sets it.
     */
    private boolean computeDistance = false;
    /**
     * Must be set before setResult; it is read separately in each of the four passes.
     */
    private boolean silent = false;

    public GeoPointSynchronizer() {
    }

    public GeoPointSynchronizer(boolean computeDistance) {
        this.computeDistance = computeDistance;
    }

    @Override
    protected Object loadResponse() {
        return loadObjects();
    }

    @Override
    protected String getAuthority() {
        return DbGeoPoints.authority;
    }

    @Override
    public boolean hasData () {
        return false;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public void setResult(Object result) {
        // The result must be a non-null ObjectsResponse; a null or empty list skips that kind
        // without opening an insert or a batch.
        ObjectsResponse response = (ObjectsResponse) result;
        if (response.atmList != null && response.atmList.size() > 0) {
            // Example: three ATMs, one flagged deleted, with silent false give two bulk-inserted
            // rows and then one delete applied by the batch. With silent true, only the two
            // inserts happen.
            beginBulkInsert(GeoPoint.class);
            if (!silent) beginBatch(GeoPoint.class);
            for (AtmItemResponse item : response.atmList) {
                GeoPoint geoPoint = new GeoPoint();
                geoPoint.geoPointType = GeoPointType.ATM.name();
                geoPoint.atm_id = item.id;
                geoPoint.office_id = 0L;
                // The key is taken after both ids are set; ATM rows always have office_id 0, and
                // office rows atm_id 0.
                geoPoint._id = geoPoint.getPrimaryKey();
                if (!item.deleted) {
                    // Coordinates arrive as strings. A null or non-numeric value makes parseDouble
                    // throw out of setResult, and kinds already written by earlier passes stay
                    // written.
                    geoPoint.latitude    = Double.parseDouble(item.latitude);
                    geoPoint.longitude   = Double.parseDouble(item.longitude);
                    if (!computeDistance) geoPoint.distanceFromMe = 0f;
                    geoPoint.address     = item.address;
                    // address must be non-null for live items; the lower-cased copy goes to
                    // addressNormalized.
                    geoPoint.addressNormalized = item.address.toLowerCase();
                    geoPoint.addressAddInfo = item.addressAddInfo;
                    geoPoint.companyName = item.companyName;
                    geoPoint.workScheduler = item.workScheduler;
                    geoPoint.cashIn      = (item.cashIn) ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
                    geoPoint.local       = GeoPoint.TRUE_VALUE;
                    geoPoint.synced      = GeoPoint.TRUE_VALUE;
                    // Address parts are copied only when fullAddress is present; otherwise they
                    // keep GeoPoint's defaults.
                    if (item.fullAddress != null) {
                        geoPoint.street  = item.fullAddress.street;
                        geoPoint.streetNumber = item.fullAddress.number;
                        geoPoint.postCode = item.fullAddress.postCode;
                        geoPoint.country = item.fullAddress.country;
                        geoPoint.settlement = item.fullAddress.settlement;
                    }
                    // Inside this branch the item is never deleted, so this always stores
                    // FALSE_VALUE.
                    geoPoint.deleted     = (item.deleted) ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
                    addValues(geoPoint);
                } else {
                    // A deleted entry carries only its type, ids and key, so the delete is built
                    // from those alone.
                    if (!silent) addDelete(geoPoint);
                }
            }
            // Live rows are inserted before the delete batch of the same kind is applied.
            bulkInsert();
            if (!silent) applyBatch();
        }
        if (response.offices != null && response.offices.size() > 0) {
            beginBulkInsert(GeoPoint.class);
            if (!silent) beginBatch(GeoPoint.class);
            for (OfficeItemResponse item : response.offices) {
                GeoPoint geoPoint = new GeoPoint();
                geoPoint.geoPointType = GeoPointType.OFFICE.name();
                geoPoint.office_id = item.id;
                geoPoint.atm_id = 0L;
                geoPoint._id = geoPoint.getPrimaryKey();
                if (!item.deleted) {
                    geoPoint.latitude    = Double.parseDouble(item.latitude);
                    geoPoint.longitude   = Double.parseDouble(item.longitude);
                    if (!computeDistance) geoPoint.distanceFromMe = 0f;
                    geoPoint.address     = item.address;
                    geoPoint.addressNormalized = item.address.toLowerCase();
                    geoPoint.description = item.description;
                    geoPoint.label       = item.label;
                    geoPoint.timeShiftInHour   = item.timeShiftInHour;
                    geoPoint.typeId      = item.typeId;
                    geoPoint.typeName    = item.typeName;
                    // workTime is stored as a JSON string and left unset when absent.
                    if (item.workTime != null) geoPoint.workTime = gson.toJson(item.workTime);
                    geoPoint.local       = GeoPoint.TRUE_VALUE;
                    geoPoint.synced      = GeoPoint.TRUE_VALUE;
                    geoPoint.deleted     = (item.deleted) ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
                    if (item.fullAddress != null) {
                        geoPoint.street  = item.fullAddress.street;
                        geoPoint.streetNumber = item.fullAddress.number;
                        geoPoint.postCode = item.fullAddress.postCode;
                        geoPoint.country = item.fullAddress.country;
                        geoPoint.settlement = item.fullAddress.settlement;
                    }
                    addValues(geoPoint);
                } else {
                    if (!silent) addDelete(geoPoint);
                }
            }
            bulkInsert();
            if (!silent) applyBatch();
        }

        if (response.services != null && response.services.size() > 0) {
            beginBulkInsert(ServiceItem.class);
            if (!silent) beginBatch(ServiceItem.class);
            for (ServiceItem service : response.services) {
                // Flags are set on the response's own objects, so the passed response is changed
                // as well.
                service.local = true;
                service.synced = true;
                if (!service.deleted) {
                    addValues(service);
                } else {
                    if (!silent) addDelete(service);
                }
            }
            bulkInsert();
            if (!silent) applyBatch();
        }

        if (response.serviceLinks != null && response.serviceLinks.size() > 0) {
            beginBulkInsert(ServiceLinkItem.class);
            if (!silent) beginBatch(ServiceLinkItem.class);
            for (ServiceLinkItem link : response.serviceLinks) {
                link.local = true;
                link.synced = true;
                if (!link.deleted) {
                    addValues(link);
                } else {
                    if (!silent) addDelete(link);
                }
            }
            bulkInsert();
            if (!silent) applyBatch();
        }

        // Runs even when every list was empty, so a response with no objects still advances the
        // stored time if it carries one.
        saveUpdateTime(response.updateTime);
    }

    protected ObjectsResponse loadObjects () {
        return null;
    }

    private void saveUpdateTime (String time) {
        if (time != null) MainPrefs.setGeoPointsUpdateTime(getContext(), time);
    }

    /**
     * Clears the three tables this class writes: geo points, services and service links.
     */
    public void deleteAll() {
        deleteAll(GeoPoint.class);
        deleteAll(ServiceItem.class);
        deleteAll(ServiceLinkItem.class);
    }
}
