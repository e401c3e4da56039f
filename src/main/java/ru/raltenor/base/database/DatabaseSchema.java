/*
 * Collects table mappers and routes content URIs to them. At construction it finds every class in
 * the given package annotated with Table and has the subclass's buildTable turn each one into a
 * TableMapper. It then registers the mapper's table name as a URI path under the authority.
 * createTables and dropTables run each mapper's SQL in registration order, and getTableName
 * resolves a URI back to its mapper.
 */
package ru.raltenor.base.database;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.raltenor.util.MultiDexHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class DatabaseSchema {

    private TableRegistry registry;

    public DatabaseSchema(Context context, String tablesPackage, String authority) {
        this.registry = new TableRegistry(authority);
        // The scan runs inside this constructor, so an override of buildTable is called before the
        // subclass's own constructor body and field initializers have run. It must not rely on
        // subclass state.
        scanTables(context, tablesPackage);
    }

    public void registerTable(Class table) {
        registry.addTable(table);
    }

    public void scanTables(Context context, String tablesPackage) {
        final Collection<Class> classes = MultiDexHelper.getAnnotatedClasses(context, tablesPackage, Table.class);
        for (Class table : classes) {
            registerTable(table);
        }
    }

    public void createTables(SQLiteDatabase db) throws SQLException {
        for (TableMapper table : registry.getTables()) {
            db.execSQL(table.createTableSql());
        }
    }

    public void dropTables(SQLiteDatabase db) throws SQLException {
        for (TableMapper table : registry.getTables()) {
            db.execSQL(table.dropTableSql());
        }
    }

    public String getTableName(Uri uri) {
        TableMapper table = registry.findTable(uri);
        // findTable throws IllegalArgumentException for a URI that no registered table matches, so
        // this never returns a name for an unknown path.
        return table.getTableName();
    }

    /**
     * Each table's UriMatcher code is its index in tables, which keeps the matcher and the list
     * aligned for findTable.
     */
    private class TableRegistry {
        private String authority;
        private List<Class> registeredClasses = new ArrayList<>();
        private List<TableMapper> tables = new ArrayList<>();
        private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        public TableRegistry(String authority) {
            this.authority = authority;
        }

        public void addTable(Class table) {
            TableMapper tableMapper = buildTable(table);
            uriMatcher.addURI(authority, tableMapper.getTableName(), registeredClasses.size());
            registeredClasses.add(table);
            this.tables.add(tableMapper);
        }

        public TableMapper findTable(Uri uri) {
            int match = uriMatcher.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            return tables.get(match);
        }

        public List<TableMapper> getTables() {
            return tables;
        }
    }

    protected abstract TableMapper buildTable(Class table);

}
