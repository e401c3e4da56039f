/*
 * Wraps one cursor that may be null, with an emptiness test and a close that checks for null.
 */
package ru.raltenor.maps.ui.results;

import android.database.Cursor;

/**
 * Rows a handler read from the provider; cursor is null when there were none. Whoever takes the
 * cursor closes it.
 */
public class CursorResult {
    public Cursor cursor;

    public boolean isEmpty() {
        // Null and zero rows both count as empty.
        return cursor == null || cursor.getCount() == 0;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
