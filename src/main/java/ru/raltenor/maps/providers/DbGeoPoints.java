/*
 * Exposes the geo point SQLite tables through a content provider, adding a few custom URIs on top
 * of the generic table handling inherited from DatabaseProvider. A static authority set through
 * setAuthority feeds both the UriMatcher and the constructor, so it must be set before the
 * provider is created or queried. update and query match the URI first. Matched codes run their
 * own SQL against the GeoPoint or ServiceLinkItem tables, and anything unmatched goes to the
 * parent. The distance update writes a distanceFromMe column that other code can sort geo points
 * by.
 */
package ru.raltenor.maps.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import ru.raltenor.base.database.DatabaseProvider;
import ru.raltenor.base.database.TableMapper;
import ru.raltenor.maps.providers.adapters.EntityAdapter;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.ServiceItem;
import ru.raltenor.maps.services.responses.geopoints.ServiceLinkItem;
import ru.raltenor.maps.ux.geopoints.list.GeoPointType;
import ru.raltenor.util.QueryBuilder;

public class DbGeoPoints extends DatabaseProvider {

    /**
     * Shared by every instance and by the static URI helpers; it stays null until setAuthority
     * runs.
     */
    public static String authority;
    private static UriMatcher uriMatcher;
    /**
     * Table names are the entity classes' simple names, the same names getEntityUri puts in URI
     * paths.
     */
    private final static String geoPointTable = GeoPoint.class.getSimpleName();
    private final static String serviceItemTable = ServiceItem.class.getSimpleName();
    private final static String serviceLinkTable = ServiceLinkItem.class.getSimpleName();

    /**
     * Codes returned by uriMatcher; any other result, including NO_MATCH, takes the default
     * branch.
     */
    private static final int ATM_ITEM = 0x004;
    private static final int OFFICE_ITEM = 0x005;
    private static final int OFFICE_REGION_ITEMS = 0x006;
    private static final int ATM_REGION_ITEMS = 0x008;
    private static final int UPDATE_DISTANCE_FROM_ME = 0x007;
    private static final int SERVICE_LINK_BY_OFFICE = 0X009;

    public static void setAuthority(String authority) {
        DbGeoPoints.authority = authority;
        // The matcher captures the authority when it is built, so changing the authority rebuilds
        // it.
        uriMatcher = buildUriMatcher();
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In UriMatcher, "#" matches only an all-digit segment, so an item URI with a non-numeric
        // id falls through to the parent provider.
        matcher.addURI(authority, getGeoPointTable() + "/atm/#", ATM_ITEM);
        matcher.addURI(authority, getGeoPointTable() + "/office/#", OFFICE_ITEM);
        // This literal segment must match the path GeoPointOrderUpdateService appends when it asks
        // for a distance update.
        matcher.addURI(authority, getGeoPointTable() + "/PATH_UPDATE_DISTANCE_FROM_ME", UPDATE_DISTANCE_FROM_ME);

        matcher.addURI(authority, serviceLinkTable + "/office/#", SERVICE_LINK_BY_OFFICE);

        matcher.addURI(authority, getGeoPointTable() + "/officeregions", OFFICE_REGION_ITEMS);
        matcher.addURI(authority, getGeoPointTable() + "/atmregions", ATM_REGION_ITEMS);
        return matcher;
    }

    public static Uri getAtmUri(String itemId) {
        return getEntityUri(GeoPoint.class).buildUpon().appendPath("atm").appendPath(itemId).build();
    }

    public static Uri getOfficeUri(String officeId) {
        return getEntityUri(GeoPoint.class).buildUpon().appendPath("office").appendPath(officeId).build();
    }

    public static Uri getServiceOfficeUri(String officeId) {
        return getEntityUri(ServiceLinkItem.class).buildUpon().appendPath("office").appendPath(officeId).build();
    }

    public static String getGeoPointTable() {
        return geoPointTable;
    }

    public DbGeoPoints() {
        // Passes the database name, the schema version, the package scanned for entity classes,
        // and the authority, which must already be set.
        super("dbgeopoints",4, "ru.raltenor.maps.services.responses.geopoints", authority);
    }

    public static Uri getEntityUri(Class clazz) {
        // Only classes in the geo point responses package have tables here; any other class is
        // rejected with IllegalArgumentException.
        if(!clazz.getCanonicalName().startsWith("ru.raltenor.maps.services.responses.geopoints")) {
            throw new IllegalArgumentException("The entity " + clazz.getSimpleName() + " not found on the package provider " + authority);
        }
        return Uri.parse("content://" + authority + "/" + clazz.getSimpleName());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryBuilder queryBuilder = new QueryBuilder();
        int updatedCount;
        switch(uriMatcher.match(uri)) {
            case ATM_ITEM:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String atmId = uri.getLastPathSegment();
                // An empty last segment makes the ATM update return -1 without touching any rows.
                if(!TextUtils.isEmpty(atmId)) {
                    updatedCount = queryBuilder.from(getGeoPointTable()).where("atm_id=?", atmId).update(db, values);
                } else {
                    updatedCount = -1;
                }
                break;
            }
            case OFFICE_ITEM:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String officeId = uri.getLastPathSegment();
                updatedCount = queryBuilder.from(getGeoPointTable()).where("office_id=?", officeId).update(db, values);
                break;
            }
            case UPDATE_DISTANCE_FROM_ME:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                // An empty table short-circuits to 0, and GeoPointOrderUpdateService treats a zero
                // count as a signal to forget the last location.
                if(!hasRows(getGeoPointTable(), db)) {
                    updatedCount = 0;
                } else {
                    // Both latitude and longitude keys are required in values.
                    double latitude = values.getAsDouble("latitude");
                    double longitude = values.getAsDouble("longitude");

                    // The value is a squared planar distance in degrees, with the longitude
                    // difference scaled by cos² of the current latitude; that is enough to order
                    // points by nearness without a square root. Example at latitude 60: cos(60°)²
                    // = 0.25, so a point 1° east scores 0.25 and a point 1° north scores 1.
                    String distanceSql = "((" + latitude + " - latitude) * (" + latitude + " - latitude) + (" + longitude + " - longitude) * (" + longitude + " - longitude) * " + Math.pow(Math.cos(Math.toRadians(latitude)), 2) + ")";
                    // Rows without coordinates keep their old distanceFromMe.
                    db.execSQL("UPDATE " + getGeoPointTable() + " SET distanceFromMe = " + distanceSql + "  WHERE latitude IS NOT NULL AND longitude IS NOT NULL");
                    // The count is fixed at 1 because execSQL reports no affected row count.
                    updatedCount = 1;
                }
                break;
            }

            case SERVICE_LINK_BY_OFFICE:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String officeId = uri.getPathSegments().get(2);
                updatedCount = queryBuilder.from(serviceLinkTable).where("officeId = ? ", officeId).update(db, values);
                break;
            }
            default:
            {
                updatedCount = super.update(uri, values, selection, selectionArgs);
            }
        }
        return updatedCount;
    }

    @Override
    protected TableMapper buildTable(Class clazz) {
        // Every entity class gets the same EntityAdapter mapping.
        return new EntityAdapter(clazz);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        QueryBuilder queryBuilder = new QueryBuilder();
        switch(uriMatcher.match(uri)) {
            case ATM_ITEM:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String atmId = uri.getLastPathSegment();
                result = queryBuilder.from(getGeoPointTable()).where("atm_id=?", atmId).query(db, projection, sortOrder);
                break;
            }
            case OFFICE_ITEM:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String officeId = uri.getLastPathSegment();
                result = queryBuilder.from(getGeoPointTable()).where("office_id=?", officeId).query(db, projection, sortOrder);
                break;
            }
            case OFFICE_REGION_ITEMS:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                // Returns the distinct non-null settlement names of office points in alphabetical
                // order, ignoring projection, selection and sortOrder.
                result = db.rawQuery("SELECT DISTINCT settlement FROM " + geoPointTable + " WHERE geoPointType = '" + GeoPointType.OFFICE.name() + "' AND settlement NOT NULL ORDER BY settlement", new String [] {});
                break;
            }
            case ATM_REGION_ITEMS:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                // Same as the office branch, but for ATM points.
                result = db.rawQuery("SELECT DISTINCT settlement FROM " + geoPointTable + " WHERE geoPointType = '"+GeoPointType.ATM.name()+"' AND settlement NOT NULL ORDER BY settlement", new String []{});
                break;
            }
            case SERVICE_LINK_BY_OFFICE:
            {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                String officeId = uri.getPathSegments().get(2);
                // Joins each link row to its ServiceItem by serviceId, so the cursor carries the
                // columns of both tables for one office.
                result = db.rawQuery("SELECT *  FROM " + serviceLinkTable + " INNER JOIN " + serviceItemTable + " ON " + serviceLinkTable + ".serviceId = " + serviceItemTable + ".id WHERE " + serviceLinkTable + ".officeId = ? ", new String[]{officeId});
                break;
            }
            default:
            {
                result = super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
        return result;
    }

    private boolean hasRows(String tableName, SQLiteDatabase db) {
        boolean hasRows = false;
        // Counts rows by _id, so the table needs that column.
        String query = "SELECT COUNT(_id) \n FROM " + tableName;
        Cursor cur = db.rawQuery(query, null);
        // A cursor with no first row leaves the result false.
        if (cur != null && cur.moveToFirst()) {
            int count = cur.getInt(0);
            if(count > 0) {
               hasRows = true;
            }
            cur.close();
        }
        return hasRows;
    }
}
