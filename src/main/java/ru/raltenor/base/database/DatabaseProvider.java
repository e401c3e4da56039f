/*
 * Exposes SQLite tables through Android's ContentProvider interface. Every operation maps the
 * request URI to a table name through a lazily built DatabaseSchema, then runs against a lazily
 * built DatabaseHelper. The schema is always built first, because the helper is constructed with
 * it. The schema in turn asks the subclass's buildTable for each table class it discovers. The
 * provider passes itself to the helper as its migration callback, and its own onMigrate does
 * nothing. A URI whose path does not name a registered table makes every operation throw
 * IllegalArgumentException.
 */
package ru.raltenor.base.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class DatabaseProvider extends ContentProvider implements DatabaseHelper.Migration {

    private String databaseName;
    private int databaseVersion;
    private String tablesPackage;
    private String authority;
    private DatabaseHelper helper;
    private DatabaseSchema schema;

    public DatabaseProvider(String databaseName, int databaseVersion, String tablesPackage, String authority) {
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.tablesPackage = tablesPackage;
        this.authority = authority;
    }

    @Override
    public boolean onCreate() {
        // Building the helper here opens the writable database when the provider starts, so any
        // creation or upgrade happens before the first query. The result is true whenever
        // construction does not throw.
        return getHelper() != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHelper()
                .getReadableDatabase()
                .query(getSchema().getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String tableName = getSchema().getTableName(uri);
        long id = db.insertOrThrow(tableName, null, contentValues);
        if (id != 0) {
            return uri.buildUpon().appendPath(String.valueOf(id)).build();
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String tableName = getSchema().getTableName(uri);
        final SQLiteDatabase database = getHelper().getWritableDatabase();
        // All rows go in one transaction, so either every row is committed or none is.
        // CONFLICT_REPLACE makes a row that clashes with a unique constraint replace the existing
        // row instead of failing. Unlike insert, this notifies observers of the URI. The returned
        // count is the array length.
        database.beginTransaction();
        try {
            for (ContentValues value : values) {
                database.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // from any insert rolls back all of them.
            database.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getHelper().getWritableDatabase().delete(getSchema().getTableName(uri), selection, selectionArgs);

    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return getHelper().getWritableDatabase().update(getSchema().getTableName(uri), contentValues, selection, selectionArgs);
    }

    public DatabaseHelper getHelper() {
        if (helper == null) {
            // getSchema is evaluated in the argument list, so the schema is built before the
            // helper. Calling getWritableDatabase right away forces the open, creation or upgrade
            // now rather than on first use.
            helper = new DatabaseHelper(getContext(), getDatabaseName(), getDatabaseVersion(), getSchema(), this);
            helper.getWritableDatabase();
        }
        return helper;
    }

    @Override
    public void onMigrate(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    protected DatabaseSchema getSchema() {
        if (schema == null) {
            // The anonymous subclass forwards buildTable to the provider's abstract method. The
            // DatabaseSchema constructor scans the package immediately, so the provider's
            // buildTable runs during this construction.
            schema = new DatabaseSchema(getContext(), getTablesPackage(), getAuthority()) {

                @Override
                protected TableMapper buildTable(Class table) {
                    return DatabaseProvider.this.buildTable(table);
                }
            };
        }
        return schema;
    }

    protected abstract TableMapper buildTable(Class table);

    public String getDatabaseName() {
        return databaseName;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public String getTablesPackage() {
        return tablesPackage;
    }

    public String getAuthority() {
        return authority;
    }
}
