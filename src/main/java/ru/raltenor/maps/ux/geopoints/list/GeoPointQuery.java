/*
 * Builds the SQL selection, the argument array and the content URI used to query geo point rows
 * (ATMs and offices). create takes one of two paths. A given point yields a PointQuery that is
 * addressed by URI and has no selection. Otherwise a TypeQuery built from the filter settings is
 * ANDed in turn with optional address, id and excluded-id queries through CompositeQuery. Each
 * subclass builds its selection with ? placeholders and a matching args list in its constructor,
 * so each arg belongs to the placeholder in the same position; CompositeQuery keeps that pairing
 * by parenthesising both sides and appending the second side's args after the first's.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.prefs.GeoPointStore.GeoPointSettings;

/**
 * Query for {@link ru.raltenor.maps.services.responses.geopoints.GeoPoint}.
 */
public abstract class GeoPointQuery {

    /**
     * Equality compares only the selection text and the argument arrays, so the URI plays no part;
     * any other object falls back to Object identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPointQuery ? TextUtils.equals(((GeoPointQuery) o).getSelection(), getSelection())
                && Arrays.equals(getSelectionArgs(), ((GeoPointQuery) o).getSelectionArgs()) : super.equals(o);
    }

    /**
     * Shortcut for the full create with no excluded ids.
     */
    public static GeoPointQuery create(String address, GeoPoint point, long[] atmIds, long[] officeIds,
                                              GeoPointSettings pointSettings) {
        return create(address, point, atmIds, officeIds, pointSettings, null, null);
    }

    /**
     * Creates appropriate {@link GeoPointQuery}.
     *
     * @param address      Target address.
     * @param point        Target {@link GeoPoint}.
     * @param atmIds       ATMs ids to select.
     * @param officeIds    Offices ids to select.
     * @param pointSettings        Filter settings.
     * @return Created query.
     */
    public static GeoPointQuery create(String address, GeoPoint point, long[] atmIds,
                                              long[] officeIds, GeoPointSettings pointSettings,long[] excludeAtmIds,
                                                  long[] excludeOfficeIds) {
        GeoPointQuery query;

        // A point takes precedence: address, id lists, settings and exclusions are then all
        // ignored, and the result is a single PointQuery.
        if (point != null) {
            query = new PointQuery(point);
        } else {
            // Otherwise the type filter is always the base, and each further part is ANDed onto
            // it, giving a left-nested chain such as ((type AND address) AND ids) AND excludes
            // whose URI comes from the TypeQuery.
            query = new TypeQuery(pointSettings);

            if (address != null) {
                query = combine(query, new AddressQuery(address));
            }

            // Either list alone is enough. Empty arrays still add an IdFilterQuery, but its
            // selection and args stay null, so CompositeQuery passes the other side through
            // unchanged.
            if ((atmIds != null) || (officeIds != null)) {
                query = combine(query, new IdFilterQuery(atmIds, officeIds));
            }

            if ((excludeAtmIds != null) || (excludeOfficeIds != null)) {
                query = combine(query, new ExcludedIdsQuery(excludeAtmIds,excludeOfficeIds));
            }

        }

        return query;
    }

    /**
     * Joins two queries with AND; a null side is dropped and the other is returned, and two nulls
     * give null.
     */
    private static GeoPointQuery combine(GeoPointQuery query1, GeoPointQuery query2) {
        if (query1 != null && query2 != null) {
            return new CompositeQuery(query1, query2);
        } else if (query1 == null) {
            return query2;
        }

        return query1;
    }

    public abstract Uri getUri();

    /**
     * Selection text with ? placeholders, or null for no condition.
     */
    public abstract String getSelection();

    /**
     * Values for the placeholders, in order; null, or for ExcludedIdsQuery empty, when there are
     * none.
     */
    public abstract String[] getSelectionArgs();

    /**
     * Targets one ATM or office row through its own URI and has no selection. The type string is
     * matched without regard to case, and any other type leaves uri null. The matching id field
     * must be non-null, because toString is called on it.
     */
    public static class PointQuery extends GeoPointQuery {

        private Uri uri;

        public PointQuery(GeoPoint point) {
            if (GeoPointType.ATM.name().equalsIgnoreCase(point.geoPointType)) {
                uri = DbGeoPoints.getAtmUri(point.atm_id.toString());
            } else if (GeoPointType.OFFICE.name().equalsIgnoreCase(point.geoPointType)) {
                uri = DbGeoPoints.getOfficeUri(point.office_id.toString());
            }
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public String getSelection() {
            return null;
        }

        @Override
        public String[] getSelectionArgs() {
            return null;
        }
    }

    /**
     * Query ATM and offices directly by their ids.
     */
    public static class IdFilterQuery extends GeoPointQuery {

        private String selection;

        private String[] selectionArgs;

        /**
         * Example: atmIds {1, 2} and officeIds {3} give ( T.atm_id IN ( ?,? ) OR T.office_id IN (
         * ? ) ) with args [1, 2, 3], where T is the geo point table name. When both arrays are
         * null or empty, selection and selectionArgs stay null.
         */
        public IdFilterQuery(long[] atmIds, long[] officeIds) {
            List<String> args = new LinkedList<String>();
            if ((atmIds != null && atmIds.length > 0) || (officeIds != null && officeIds.length > 0)) {
                if (selection == null) {
                    selection = " ( ";
                } else {
                    selection += " AND ( ";
                }
            }

            if (atmIds != null && atmIds.length > 0) {
                String ids = "";

                if (selection == null) {
                    selection = "";
                }
                // Each id adds one placeholder and one arg, which keeps the two in step.
                for (Long id : atmIds) {
                    if (ids.length() > 0) {
                        ids += ",";
                    }
                    ids += "?";
                    args.add(id.toString());
                }
                selection += DbGeoPoints.getGeoPointTable() + ".atm_id IN ( " + ids + " ) ";
            }
            if (officeIds != null && officeIds.length > 0) {
                if (selection == null) {
                    selection = "";
                } else if (atmIds != null && atmIds.length > 0) {
                    selection += " OR ";
                }
                String ids = "";
                for (Long id : officeIds) {
                    if (ids.length() > 0) {
                        ids += ",";
                    }
                    ids += "?";
                    args.add(id.toString());
                }
                selection += DbGeoPoints.getGeoPointTable() + ".office_id IN ( "
                        + ids + " ) ";
            }

            // The closing parenthesis matches the opening one added above under the same
            // condition.
            if (((atmIds != null && atmIds.length > 0) || (officeIds != null && officeIds.length > 0))
                    && selection != null) {
                selection += " ) ";
            }

            if (args.size() > 0) {
                selectionArgs = args.toArray(new String[args.size()]);
            }
        }

        @Override
        public Uri getUri() {
            return DbGeoPoints.getEntityUri(GeoPoint.class);
        }

        @Override
        public String getSelection() {
            return selection;
        }

        @Override
        public String[] getSelectionArgs() {
            return selectionArgs;
        }
    }

    /**
     * Query office and atm by address.
     */
    public static class AddressQuery extends GeoPointQuery {

        private String selection;

        private String[] selectionArgs;

        /**
         * Every space-separated word of the lower-cased address must occur as a substring, either
         * in each case within addressNormalized or in each case within label. Example: "Main  St"
         * becomes "main st", giving ( T.addressNormalized LIKE ? AND T.addressNormalized LIKE ? )
         * OR ( T.label LIKE ? AND T.label LIKE ? ) with args [%main%, %st%, %main%, %st%]. A null,
         * empty or blank address leaves selection and args null.
         */
        public AddressQuery(String addr) {
            List<String> args = new LinkedList<String>();
            boolean selAppended = false;
            if (!TextUtils.isEmpty(addr) && !TextUtils.isEmpty(addr.trim())) {

                if (selection == null) {
                    selection = "";
                }

                addr = addr.toLowerCase();

                // A single replace pass turns three spaces into two, hence the loop. Collapsing
                // keeps split from producing empty parts between words; a leading space still
                // yields an empty first part, whose pattern %% matches any value.
                while (addr.contains("  ")) {
                    addr = addr.replace("  ", " ");
                }

                String[] subAddr = addr.split(" ");
                if (subAddr.length > 0) {
                    if (!TextUtils.isEmpty(selection)) {
                        selAppended = true;
                        selection += " AND ( ";
                    }
                    selection += " ( ";
                    boolean select = false;
                    for (String part : subAddr) {
                        part = part.trim();
                        if (!select) {
                            select = true;
                        } else {
                            selection += " AND ";
                        }
                        selection += DbGeoPoints.getGeoPointTable() + ".addressNormalized LIKE ? ";
                        args.add("%" + part + "%");
                    }
                    // The OR between the two groups is not wrapped here; when this query is
                    // combined, CompositeQuery parenthesises its whole selection, so the OR stays
                    // local to it.
                    selection += " ) OR ( ";
                    select = false;
                    // The same parts are bound a second time for label, so args hold every pattern
                    // twice, in the same order as the placeholders.
                    for (String part : subAddr) {
                        part = part.trim();
                        if (!select) {
                            select = true;
                        } else {
                            selection += " AND ";
                        }
                        selection += DbGeoPoints.getGeoPointTable() + ".label LIKE ? ";
                        args.add("%" + part + "%");
                    }
                    selection += " ) ";

                    if (selAppended) {
                        selection += " ) ";
                    }
                }
            }

            if (args.size() > 0) {
                selectionArgs = args.toArray(new String[args.size()]);
            }
        }

        @Override
        public Uri getUri() {
            return DbGeoPoints.getEntityUri(GeoPoint.class);
        }

        @Override
        public String getSelection() {
            return selection;
        }

        @Override
        public String[] getSelectionArgs() {
            return selectionArgs;
        }
    }

    /**
     * Query offices and atms according to {@link GeoPointSettings}.
     */
    public static class TypeQuery extends GeoPointQuery {

        private String selection;

        private String[] selectionArgs;

        /**
         * A null filter leaves selection and args null, so no type condition is applied. With none
         * of option1 (offices), option2 (cash-out ATMs) or option3 (cash-in ATMs) set, OFFICE and
         * ATM rows are both excluded.
         * Otherwise each enabled group becomes its own parenthesised clause, joined by OR.
         */
        public TypeQuery(GeoPointSettings filter) {

            if (filter != null) {

                List<String> args = new LinkedList<String>();

                if (!(filter.option1 || filter.option2 || filter.option3)) {
                    selection = " geoPointType != ? ";
                    args.add(GeoPointType.OFFICE.name());
                    selection += " AND geoPointType != ? ";
                    args.add(GeoPointType.ATM.name());
                } else {

                    // offices filter
                    if (filter.option1) {
                        if (selection == null) {
                            selection = "";
                        }
                        selection += " ( geoPointType = ? ";
                        args.add(GeoPointType.OFFICE.name());
                        if (filter.option4) {
                            // With option4 set, only offices whose officeStatus is 2 or
                            // less match; the limit is passed as a string arg.
                            selection += " AND officeStatus <= ? ) ";
                            args.add("2");
                        } else {
                            selection += " ) ";
                        }
                    }

                    // ATMs filter by cash-in and alive flags
                    if (filter.option2 && filter.option3) {
                        // When both ATM kinds are wanted, no cashIn condition is added, and
                        // option5 alone narrows the match to rows whose alive equals TRUE_VALUE.
                        if (selection != null) {
                            selection += " OR ";
                        } else {
                            selection = "";
                        }
                        selection += " ( geoPointType = ? ";
                        args.add(GeoPointType.ATM.name());
                        if (filter.option5) {
                            selection += " AND alive = ? ) ";
                            args.add(GeoPoint.TRUE_VALUE);
                        } else {
                            selection += " ) ";
                        }
                    } else if (filter.option2) {
                        // Only option2: ATM rows whose cashIn differs from TRUE_VALUE.
                        if (selection != null) {
                            selection += " OR ";
                        } else {
                            selection = "";
                        }
                        selection += " ( geoPointType = ? ";
                        args.add(GeoPointType.ATM.name());
                        if (filter.option5) {
                            selection += " AND alive = ? ";
                            args.add(GeoPoint.TRUE_VALUE);
                        }
                        selection += " AND cashIn <> ? ) ";
                        args.add(GeoPoint.TRUE_VALUE);
                    } else if (filter.option3) {
                        // Only option3: ATM rows whose cashIn differs from FALSE_VALUE.
                        if (selection != null) {
                            selection += " OR ";
                        } else {
                            selection = "";
                        }
                        selection += " ( geoPointType = ? ";
                        args.add(GeoPointType.ATM.name());
                        if (filter.option5) {
                            selection += " AND alive = ? ";
                            args.add(GeoPoint.TRUE_VALUE);
                        }
                        selection += " AND cashIn <> ? ) ";
                        args.add(GeoPoint.FALSE_VALUE);
                    }
                }

                // Example: option1, option4, option2 and option5 set give ( geoPointType = ? AND
                // officeStatus <= ? ) OR ( geoPointType = ? AND alive = ? AND cashIn <> ? ) with
                // args [OFFICE, 2, ATM, TRUE_VALUE, TRUE_VALUE].
                if (args.size() > 0) {
                    selectionArgs = args.toArray(new String[args.size()]);
                }
            }
        }

        @Override
        public Uri getUri() {
            return DbGeoPoints.getEntityUri(GeoPoint.class);
        }

        @Override
        public String getSelection() {
            return selection;
        }

        @Override
        public String[] getSelectionArgs() {
            return selectionArgs;
        }
    }
    /**
     * Query to filter geopoints from given excludes lists
     */
    public static class ExcludedIdsQuery extends GeoPointQuery{

        private String where;
        private List<String> argList = new ArrayList<String>();
        /**
         * Office and ATM exclusions are joined with AND, office first, and argList follows the
         * same order. Example: offices {5} and ATMs {7, 8} give T.office_id NOT IN (?) AND
         * T.atm_id NOT IN (?,?) with args [5, 7, 8]. With no ids at all, where stays null.
         */
        public ExcludedIdsQuery(long[] excludedAtmIds, long[] excludedOfficeIds){
            StringBuilder sb = new StringBuilder();
            if (excludedOfficeIds!=null&&excludedOfficeIds.length>0){
                sb.append(DbGeoPoints.getGeoPointTable())
                        .append(".")
                        .append("office_id")
                        .append(" NOT IN (");
                // A comma is appended after every placeholder except the last, so n ids give n
                // question marks.
                for (int i = 0;i<excludedOfficeIds.length;i++){
                    argList.add(String.valueOf(excludedOfficeIds[i]));
                    sb.append("?");
                    if (i!=excludedOfficeIds.length-1){
                        sb.append(",");
                    }
                }
                sb.append(")");
            }
            if (excludedAtmIds!=null&&excludedAtmIds.length>0){
                if (sb.length()>0){
                    sb.append(" AND ");
                }
                sb.append(DbGeoPoints.getGeoPointTable())
                    .append(".")
                        .append("atm_id")
                        .append(" NOT IN (");
                for (int i = 0;i<excludedAtmIds.length;i++){
                    argList.add(String.valueOf(excludedAtmIds[i]));
                    sb.append("?");
                    if (i!=excludedAtmIds.length-1){
                        sb.append(",");
                    }

                }
                sb.append(")");
            }
            if (sb.length()>0){
                where = sb.toString();
            }
        }
        @Override
        public Uri getUri() {
            return DbGeoPoints.getEntityUri(GeoPoint.class);
        }

        @Override
        public String getSelection() {
            return where;
        }

        /**
         * Returns an empty array rather than null when no ids were given; CompositeQuery then adds
         * nothing from it.
         */
        @Override
        public String[] getSelectionArgs() {
            return argList.toArray(new String[argList.size()]);
        }
    }

    /**
     * Query consisted of sub queries.
     */
    public static class CompositeQuery extends GeoPointQuery {

        private GeoPointQuery q1;

        private GeoPointQuery q2;

        private Operator operator;

        /**
         * Defaults to AND, which is the only operator that combine, and so create, uses.
         */
        public CompositeQuery(GeoPointQuery q1, GeoPointQuery q2) {
            this(q1, q2, Operator.AND);
        }

        public CompositeQuery(GeoPointQuery q1, GeoPointQuery q2, Operator operator) {
            this.q1 = q1;
            this.q2 = q2;
            this.operator = operator;
        }

        /**
         * The URI always comes from the first query; the second one's URI is not consulted.
         */
        @Override
        public Uri getUri() {
            return q1.getUri();
        }

        /**
         * Example: a = ? and b = ? give (a = ?) AND (b = ?). If only one side has a selection, it
         * is returned as it is; if neither does, the result is null.
         */
        @Override
        public String getSelection() {
            String where = q1.getSelection();
            String where2 = q2.getSelection();

            if (where != null && where2 != null) {
                where = String.format("(%s) %s (%s)", where, operator.operator, where2);
            } else if (where == null) {
                if (where2 != null) {
                    where = where2;
                } else {
                    where = null;
                }
            }

            return where;
        }

        /**
         * Args run first query then second, which matches the placeholder order in getSelection;
         * if both sides give none, the result is null rather than an empty array.
         */
        @Override
        public String[] getSelectionArgs() {
            List<String> args = new LinkedList<String>();

            if (q1.getSelectionArgs() != null) {
                Collections.addAll(args, q1.getSelectionArgs());
            }

            if (q2.getSelectionArgs() != null) {
                Collections.addAll(args, q2.getSelectionArgs());
            }

            return !args.isEmpty() ? args.toArray(new String[args.size()]) : null;
        }

        public enum Operator {

            AND("AND"),

            OR("OR");

            /**
             * SQL keyword placed between the two parenthesised selections.
             */
            String operator;

            private Operator(String op) {
                this.operator = op;
            }
        }
    }

    /**
     * Creates {@link GeoPointQuery} instances.
     */
    public interface GeoPointQueryFactory {

        /**
         * Same parameters as the five-argument GeoPointQuery.create, with no exclusion lists.
         */
        GeoPointQuery create(String address, GeoPoint point,
                                    long[] atmIds, long[] officeIds, GeoPointSettings pointSettings);

    }
}
