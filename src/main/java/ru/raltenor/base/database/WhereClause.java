/*
 * Pairs a SQL selection with the values for its placeholders, in the form SQLiteDatabase queries
 * take.
 */
package ru.raltenor.base.database;

public class WhereClause {
    public String selection;
    public String[] selectionArgs;
}
