/*
 * Maps one entity class to a SQLite table by reflection. setEntityClass gathers the @Column
 * fields, and each is wrapped lazily in a cached ColumnInfo. From that list the mapper builds
 * CREATE and DROP statements, turns entities into ContentValues for writes, builds a WHERE clause
 * from lookup-key columns, and fills new or existing entities from a Cursor row. JSON columns are
 * serialized with Gson on write and parsed by ColumnInfo on read.
 */
package ru.raltenor.base.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.raltenor.base.services.ReasonException;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;

/**
 * Provides conversion between entity and contentValues
 */
public abstract class TableMapper {
  private com.google.gson.Gson gson;
  /**
   * Annotated fields of entityClass and its superclasses, in the order collectFields produced;
   * every mapping method iterates this list.
   */
  private List<Field> fields = new ArrayList<Field>();
  private Class entityClass;
  /**
   * Cache filled by getColumnInfo, keyed by Field.
   */
  private Map<Field, ColumnInfo> columnInfos = new HashMap<Field, ColumnInfo>();

  public TableMapper(Class entityClass) {
    setEntityClass(entityClass);
  }

  public void setEntityClass(Class entityClass) {
    this.entityClass = entityClass;
    // Gson's LinkedTreeMap iterates in insertion order, so superclass columns come first. Keying
    // by name lets a subclass field replace a parent field of the same name.
    Map<String, Field> result = new com.google.gson.internal.LinkedTreeMap<String, Field>();
    collectFields(this.entityClass, result);
    // With no annotated fields the list stays empty, and the mapper produces no columns.
    fields.clear();

    if (result.size() > 0) {
      fields = new ArrayList<Field>(result.values());
    }

    result.clear();
  }

  /**
   * Recurses to the root superclass before reading the type's own fields, so ancestor fields are
   * inserted first.
   */
  public void collectFields(Class type, Map<String, Field> result) {
    Class parent = type.getSuperclass();
    if (parent != null) {
      collectFields(parent, result);
    }

    for (Field field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(Column.class)) {
        result.put(field.getName(), field);
      }
    }
  }

  /**
   * Tries to resolve and return the name of the table from the entity
   */
  public static String resolveTableName(Class entityClass) {
    String tableName = null;
    Table table = (Table) entityClass.getAnnotation(Table.class);
    // Returns null when the class has no @Table. An empty name falls back to the simple class
    // name, so @Table on class User gives "User".
    if (table == null) {
      tableName = null;
    } else {
      tableName = table.name();
      if (TextUtils.isEmpty(tableName)) {
        tableName = entityClass.getSimpleName();
      }
    }
    return tableName;
  }

  public String getTableName() {
    return resolveTableName(entityClass);
  }


  private String getColumnDefinition(Field field) {
    return getColumnInfo(field).getDefinition();
  }

  private ColumnInfo getColumnInfo(Field field) {
    ColumnInfo columnInfo = columnInfos.get(field);
    if(columnInfo == null) {
      if (!field.isAnnotationPresent(Column.class)) {
        return null;
      }

      columnInfo = new ColumnInfo(field);
      columnInfos.put(field, columnInfo);
    }

    return columnInfo;
  }

  /**
   * Joins the column definitions with a comma and newline inside CREATE TABLE IF NOT EXISTS name (
   * ... ). The UniqueConstraint clause is appended after another comma only when it is non-empty.
   */
  public String createTableSql() {
    String tableName = getTableName();
    String columns = buildColumnDefinitions();
    String uniqueConstraints = buildConstraintClause();

    return "CREATE TABLE IF NOT EXISTS " + tableName + " (\n" + columns + (!TextUtils.isEmpty(uniqueConstraints) ? " ,\n" + uniqueConstraints : uniqueConstraints) + " )";
  }

  public String dropTableSql() {
    return "DROP TABLE IF EXISTS " + getTableName();
  }

  public ContentValues toContentValues(Object entity) {
    return toContentValues(entity, true);
  }

  /**
   * Throws ClassCastException for an entity of another class. Null map entries are skipped while
   * copying, so a null field never reaches the ContentValues, even when includeNullValues is true.
   */
  public ContentValues toContentValues(Object entity, boolean includeNullValues) {
    if(!entityClass.isInstance(entity)) {
      throw new ClassCastException(entity + " is not instance of " + entityClass.getSimpleName());
    }

    Map<String, Object> map = toValueMap(entity, includeNullValues);
    ContentValues values = new ContentValues();

    for (String key : map.keySet()) {
      Object value = map.get(key);
      if (value != null) {
        putValue(values, key, value);
      }
    }

    return values;
  }

  /**
   * Booleans become "true" or "false" text and enums their String.valueOf text, which are the
   * forms ColumnInfo.readFrom parses back. JSON columns arrive here already as String. Any other
   * class throws.
   */
  public void putValue(ContentValues values, String columnName, Object value) {
    if (value instanceof String) {
      values.put(columnName, (String) value);
    } else if (value instanceof Long) {
      values.put(columnName, (Long) value);
    } else if (value instanceof Integer) {
      values.put(columnName, (Integer) value);
    } else if (value instanceof Double) {
      values.put(columnName, (Double) value);
    } else if (value instanceof Boolean) {
      values.put(columnName, String.valueOf(value));
    } else if (value instanceof Float) {
      values.put(columnName, (Float) value);
    } else if (value.getClass().isEnum()) {
      values.put(columnName, String.valueOf(value));
    } else {
      throw new RuntimeException("Type of field " + value.getClass()
          .getSimpleName() + " is not supported.");
    }
  }

  /**
   * Auto-increment columns are left out so SQLite assigns them. A field that cannot be read is
   * reported and skipped rather than failing the whole map.
   */
  public Map<String, Object> toValueMap(Object entity, boolean includeNullValues) {
    Map<String, Object> map = new HashMap<String, Object>();

    for (Field field : fields) {
      Object value = null;
      try {
        field.setAccessible(true);
        ColumnInfo columnInfo = getColumnInfo(field);

        if (columnInfo.isAutoIncrement()) {
          continue;
        }

        String name = columnInfo.getName();
        value = field.get(entity);

        if(includeNullValues || value != null) {
          if(isJsonColumn(columnInfo)) {
            // With includeNullValues true a null JSON field is serialized too, and Gson writes it
            // as the text null.
            value = getGson().toJson(value);
          }
          map.put(name, value);
        }
      } catch (IllegalAccessException e) {
        Logger.reportException(e);
      }
    }

    return map;
  }

  private boolean isJsonColumn(ColumnInfo columnInfo) {
    return columnInfo.getType() == SqlType.JSON;
  }

  /**
   * Joins one name = ? test per lookup column with AND and passes the values as strings. For
   * example, lookup columns id=5 and kind=A give the selection " id = ?  AND  kind = ? " with args
   * "5" and "A". A null value becomes the string "null". With no lookup columns the clause is
   * returned untouched.
   */
  public WhereClause whereClauseFor(Object entity) {
    WhereClause clause = new WhereClause();
    List<ColumnInfo> columnInfoList = getLookupColumns();
    if (columnInfoList.size() > 0) {
      try {
        clause.selection = "";

        List<String> values = new ArrayList<String>();
        for (int i = 0; i < columnInfoList.size(); i++) {
          ColumnInfo columnInfo = columnInfoList.get(i);
          String name = columnInfo.getName();
          Object value = columnInfo.getValue(entity);

          if (clause.selection.length() > 0) {
            clause.selection += " AND ";
          }

          clause.selection += " " + name + " = ? ";
          values.add(String.valueOf(value));
        }

        clause.selectionArgs = values.toArray(new String[values.size()]);
      } catch (IllegalAccessException e) {
        Logger.reportException(e);
        throw new ReasonException(e);
      }
    }

    return clause;
  }

  public List<ColumnInfo> getLookupColumns() {
    List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();

    for (Field field : fields) {
      ColumnInfo columnInfo = getColumnInfo(field);
      if (columnInfo.isLookupKey()) {
        columnInfos.add(columnInfo);
      }
    }

    return columnInfos;
  }

  /**
   * Overwrites every mapped field from the cursor's current row, so the cursor must already be
   * positioned on a row. Access failures are reported and rethrown as ReasonException.
   */
  public Object readInto(Cursor cursor, Object entity) {
    try {
      for (Field field : fields) {
        ColumnInfo columnInfo = getColumnInfo(field);
        if(columnInfo != null){
          columnInfo.readFrom(entity, cursor);
        }
      }
    } catch (IllegalAccessException e) {
      Logger.reportException(e);
      throw new ReasonException(e);
    }

    return entity;
  }

  /**
   * Needs a no-argument constructor usable by Class.newInstance. Construction failures are
   * reported and rethrown as ReasonException.
   */
  public Object readNew(Cursor cursor) {
    Object entity = null;
    try {
      entity = readInto(cursor, entityClass.newInstance());
    } catch (InstantiationException e) {
      Logger.reportException(e);
      throw new ReasonException(e);
    } catch (IllegalAccessException e) {
      Logger.reportException(e);
      throw new ReasonException(e);
    }

    return entity;
  }

  public com.google.gson.Gson getGson() {
    if (gson == null) {
      gson = GsonUtils.getGson();
    }
    return gson;
  }

  /**
   * Produces one ColumnInfo definition per field, with a comma and newline between entries.
   */
  private String buildColumnDefinitions() {
    StringBuffer buffer = new StringBuffer();

    for (Field field : fields) {
      if (buffer.length() > 0) {
        buffer.append(",\n");
      }

      buffer.append(" ");
      buffer.append(getColumnDefinition(field));
      buffer.append(" ");
    }
    return buffer.toString();
  }

  private String buildConstraintClause() {
    return new UniqueConstraint(entityClass).buildUniqueClause();
  }
}
