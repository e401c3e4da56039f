/*
 * Accumulates a table name and a where clause through chained calls, then passes them unchanged to
 * SQLiteDatabase.update or query. If where is never called, selection stays null, and update and
 * query then apply to every row of the table.
 */
package ru.raltenor.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Collects a table and a selection with its arguments, then updates or queries the matching rows.
 */
public class QueryBuilder {
    private String table;
    private String selection;
    private String[] selectionArgs;

    public QueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    public QueryBuilder where(String selection, String... selectionArgs) {
        this.selection = selection;
        // The arguments fill the ? placeholders in selection, in order; calling where with no
        // arguments stores an empty array.
        this.selectionArgs = selectionArgs;
        return this;
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(table, projection, selection, selectionArgs, null, null, orderBy);
    }
}
