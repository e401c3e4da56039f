/*
 * SQLiteOpenHelper that delegates table creation and removal to a DatabaseSchema and hands
 * upgrades to an optional Migration callback. Checked SQLExceptions from the schema are rethrown
 * unchecked, so a failed create or upgrade aborts opening the database.
 */
package ru.raltenor.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String TAG = DatabaseHelper.class.getSimpleName();
  private final Migration migration;
  private DatabaseSchema schema;
  private String databaseName;

  public DatabaseHelper(Context context, String databaseName, int version, DatabaseSchema schema, Migration migration) {
    super(context, databaseName, null, version);
    this.databaseName = databaseName;
    this.schema = schema;
    this.migration = migration;
  }

  public String getDbName() {
    return databaseName;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    try {
      schema.createTables(database);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // An upgrade first runs the schema's dropTables and then recreates the tables, and only then
    // does the migration run, so onMigrate works on freshly created tables rather than the old
    // data.
    try {
      schema.dropTables(database);
      onCreate(database);

      if(migration != null) {
        migration.onMigrate(database, oldVersion, newVersion);
      }
    } catch (SQLException e) {
      Log.e(TAG, "error upgrading db " + getDbName() + "from ver " + oldVersion);
      throw new RuntimeException(e);
    }
  }

  public static interface Migration {
    void onMigrate(SQLiteDatabase database, int oldVersion, int newVersion);
  }
}
