/*
 * Argument holder for the ATM or office details screen, carried through a Bundle. isOffice and
 * isAtm each check the point's type name, ignoring case, or else a non-null id other than 0 and
 * -1. For example, atmId 5 with no point makes isAtm true, while atmId -1 makes it false. Both can
 * be true at once.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.os.ResultReceiver;

import ru.raltenor.base.fragment.BundleModel;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ux.geopoints.list.GeoPointType;

public class AtmDetailsArgs extends BundleModel {

    public Long atmId;
    public Long officeId;
    public ResultReceiver resultReceiver;
    public GeoPoint geoPoint;

    public boolean isOffice() {
        return geoPoint != null && GeoPointType.OFFICE.name().equalsIgnoreCase(geoPoint.geoPointType)
                || officeId != null && officeId.longValue() != 0 && officeId.longValue() != -1;
    }

    public boolean isAtm() {
        return geoPoint != null && GeoPointType.ATM.name().equalsIgnoreCase(geoPoint.geoPointType)
                || atmId != null && atmId.longValue() != 0 && atmId.longValue() != -1;
    }
}
