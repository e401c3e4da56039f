/*
 * Builds the table-level UNIQUE clause for a model class. It uses the Column-annotated fields
 * whose ColumnInfo marks them as a lookup key, collected from the class and all its superclasses.
 */
package ru.raltenor.base.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UniqueConstraint {

    private List<Field> annotatedFields = new ArrayList<>();
    private Class modelClass;

    public UniqueConstraint(Class modelClass) {
        this.modelClass = modelClass;
        // The class's own fields are collected before those of each superclass, so the subclass's
        // key columns come first in the clause.
        for (Class type = modelClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    annotatedFields.add(field);
                }
            }
        }
    }

    public List<String> getUniqueColumns() {
        List<String> uniqueColumns = new ArrayList<>();
        for (Field field : annotatedFields) {
            ColumnInfo columnInfo = new ColumnInfo(field);
            if (columnInfo.isLookupKey()) {
                uniqueColumns.add(columnInfo.getName());
            }
        }
        return uniqueColumns;
    }

    public String buildUniqueClause() {
        StringBuffer sb = new StringBuffer();
        List<String> uniqueColumns = getUniqueColumns();
        int uniqueCount = uniqueColumns.size();
        for (int i = 0; i < uniqueCount; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(uniqueColumns.get(i));
        }

        // With no lookup-key column the result is an empty string rather than an empty UNIQUE ( ).
        // For example, key columns id and type yield UNIQUE ( id, type ) ON CONFLICT REPLACE, so
        // an insert with a matching key replaces the old row.
        if (sb.length() == 0) {
            return "";
        } else {
            return "UNIQUE ( " + sb.toString() + " ) ON CONFLICT REPLACE";
        }
    }
}
