/*
 * Describes one ATM or office both as a database row and as a Serializable value. The text in
 * geoPointType selects which branch the status-icon and type methods take. Flags such as alive and
 * cashIn are stored as the strings "1" or "0". Equality and hashing use only _id, type, deleted
 * and coordinates, and the nested Table class holds column names.
 */
package ru.raltenor.maps.services.responses.geopoints;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import ru.raltenor.base.database.Column;
import ru.raltenor.base.database.Table;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.ux.geopoints.list.GeoPointType;

@Table
public class GeoPoint implements Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * Flags are stored as the strings "1" and "0"; OfficeStatusRequest also sends them as request
     * values, and isCashin and isAlive test against TRUE_VALUE.
     */
    public static final String TRUE_VALUE = String.valueOf(1);
    public static final String FALSE_VALUE = String.valueOf(0);
    public static final int TRUE_VALUE_INT = 1;
    public static final int FALSE_VALUE_INT = 0;

    @Column(primaryKey = true)
    public String _id;

    /**
     * Both ids are nullable lookup keys; getPrimaryKey builds a key from them when _id is empty.
     */
    @Column(lookupKey = true, nullable = true)
    public Long atm_id = null;
    @Column(lookupKey = true, nullable = true)
    public Long office_id = null;

    @Column
    public Double latitude;
    @Column
    public Double longitude;
    @Column
    public String address;
    @Column
    public String settlement;
    @Column
    public String workScheduler;
    @Column
    public String deleted;
    @Column
    public String description;
    @Column
    public String label;
    @Column
    public String companyName;
    @Column
    public String addressAddInfo;
    @Column
    public Integer officeStatus;
    @Column
    public String officeStatusWorkTime;
    @Column
    public String officeImages;
    @Column
    public String officeRates;
    @Column
    public Long officeCloseInTime;


    @Column
    public String cashIn;
    @Column
    public String notesInfo;
    @Column
    public Float distanceFromMe;
    /**
     * Matched case-insensitively against GeoPointType names, so "atm" and "ATM" both count as an
     * ATM.
     */
    @Column(nullable = true)
    public String geoPointType;

    @Column
    public Long mapRegionId;
    /**
     * Only tested for null by getAddress; when it is set, the street fields replace address.
     */
    @Column(nullable = true)
    public String fullAddress;
    @Column
    public String addressNormalized;
    @Column
    public String alive;
    @Column
    public String local; // признак локальаного объекта офиса/атма
    @Column
    public String synced; // признак синхронизации
    @Column
    public Boolean reduced; // признак обрезаного ответа


    @Column
    public String street;
    @Column
    public String streetNumber;
    @Column
    public String country;
    @Column
    public String postCode;
    @Column
    public Integer timeShiftInHour;

    // информаци об офисе
    @Column
    public String workTime;
    @Column
    public Integer typeId;
    @Column
    public String typeName;


    public GeoPoint() {

    }

    /**
     * With fullAddress set, street "Lenina" and streetNumber "5" give "Lenina 5"; otherwise the
     * plain address column is returned.
     */
    public String getAddress() {
        if (fullAddress != null) {
            return street + " " + streetNumber;
        }
        return address;
    }

    /**
     * Both coordinates must be non-null, since they are unboxed to double.
     */
    public LatLng createLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public boolean isAtm() {
        return GeoPointType.ATM.name().equalsIgnoreCase(geoPointType);
    }

    public boolean isOffice() {
        return GeoPointType.OFFICE.name().equalsIgnoreCase(geoPointType);
    }

    /**
     * ATMs map alive to the working or not-working icon. Offices map officeStatus 0 to working, 1
     * or 2 to the 15-minute icon and 3 to 6 to not working, while a null or other status returns
     * null. Any other geoPointType, including null, throws UnsupportedOperationException, so
     * callers must know the type first.
     */
    public Integer getStatusImageId() {
        Integer retval = null;

        if (isAtm()) {
            retval = isAlive() ? MapResources.drawable.ic_work : MapResources.drawable.ic_dont_work;
        } else if (isOffice()) {
            if (officeStatus != null) {
                switch (officeStatus) {
                    case 0: // open
                        retval = MapResources.drawable.ic_work;
                        break;
                    case 1:
                    case 2:
                        retval = MapResources.drawable.ic_15_min;
                        break;
                    case 3: // close
                    case 4:
                    case 5:
                    case 6:
                        retval = MapResources.drawable.ic_dont_work;
                        break;
                }
            }
        } else {
            throw new UnsupportedOperationException();
        }

        return retval;
    }

    /**
     * Only the string "1" is true; null, "0" or any other text gives false.
     */
    public boolean isCashin() {
        return TRUE_VALUE.equalsIgnoreCase(this.cashIn);
    }

    public boolean isAlive() {
        return TRUE_VALUE.equalsIgnoreCase(this.alive);
    }

    /**
     * A non-empty _id wins. Otherwise, if either id is positive, the pair is joined, so atm_id 12
     * with office_id null gives "12_null". With neither id positive the result is null.
     */
    public String getPrimaryKey() {
        if (!TextUtils.isEmpty(_id))
            return _id;

        if ((atm_id != null && atm_id > 0L) || (office_id != null && office_id > 0L)) {
            return createPrimaryKey(atm_id, office_id);
        }
        return null;
    }

    public static String createPrimaryKey(Long atmId, Long officeId) {
        return atmId + "_" + officeId;
    }

    /**
     * Compares only _id, geoPointType, deleted, latitude and longitude, the same fields hashCode
     * folds in, so two rows that differ only in other columns are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPoint geoPoint = (GeoPoint) o;

        if (_id != null ? !_id.equals(geoPoint._id) : geoPoint._id != null) return false;
        if (geoPointType != null ? !geoPointType.equals(geoPoint.geoPointType) : geoPoint.geoPointType != null)
            return false;
        if (deleted != null ? !deleted.equals(geoPoint.deleted) : geoPoint.deleted != null)
            return false;
        if (latitude != null ? !latitude.equals(geoPoint.latitude) : geoPoint.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(geoPoint.longitude) : geoPoint.longitude != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (geoPointType != null ? geoPointType.hashCode() : 0);
        result = 31 * result + (deleted != null ? deleted.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        return result;
    }

    /**
     * String column names, each equal to the name of the field it refers to.
     */
    public static class Table {
        public static final String ID = "_id";
        public static final String ATM_ID = "atm_id";
        public static final String OFFICE_ID = "office_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String SETTLEMENT = "settlement";
        public static final String LABEL = "label";
        public static final String GEOPOINT_TYPE = "geoPointType";
        public static final String DISTANCE_FROM_ME = "distanceFromMe";
        public static final String OFFICE_STATUS = "officeStatus";
        public static final String CASHIN = "cashIn";
        public static final String ALIVE = "alive";
        public static final String ADDRESS_NORMALIZED = "addressNormalized";

    }

}
