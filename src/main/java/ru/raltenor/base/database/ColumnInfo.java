/*
 * Wraps one @Column field and turns its annotation into SQLite DDL and cursor reads for
 * TableMapper. The constructor rejects fields without the annotation. Name, auto-increment and
 * type are cached on first use, and the Gson instance is fetched lazily. getSqlType and
 * getDefinition build the column's CREATE TABLE fragment. readFrom converts the column in the
 * cursor's current row to the field's class and writes it with setValue.
 */
package ru.raltenor.base.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;

import ru.raltenor.util.GsonUtils;

public class ColumnInfo {

  private com.google.gson.Gson gson;
  private final Field field;
  private final Column column;
  private String cachedName;
  private Boolean cachedAutoIncrement;
  private SqlType cachedType;

  public ColumnInfo(Field field) {
    this.field = field;

    Column column = field.getAnnotation(Column.class);
    if (column == null) {
      throw new RuntimeException("the field=" + field.getName() + " does not have annotation @" + Column.class
          .getSimpleName());
    } else {
      this.column = column;
    }
  }

  public String getName() {
    if (cachedName == null) {
      cachedName = column.name();
      if (TextUtils.isEmpty(cachedName)) {
        cachedName = field.getName();
      }
    }
    return cachedName;
  }

  public boolean isPrimaryKey() {
    return column.primaryKey();
  }

  public boolean isAutoIncrement() {
    if (cachedAutoIncrement == null) {
      cachedAutoIncrement = column.autoIncrement();
    }
    return cachedAutoIncrement;
  }

  public boolean isNotNull() {
    return !column.nullable();
  }

  public boolean isLookupKey() {
    return column.lookupKey();
  }

  public SqlType getType() {
    if (cachedType == null) {
      cachedType = column.type();
    }
    return cachedType;
  }


  /**
   * An explicit annotation type wins. Otherwise only the boxed types String, Long, Integer, Double
   * and Float, plus Boolean and enums, are mapped, so a primitive int field without a type throws
   * ClassCastException. Booleans and enums are stored as TEXT.
   */
  public String getSqlType() {
    String sqlType = null;
    SqlType type = column.type();


    if(SqlType.UNINITIALIZED != type) {
      sqlType = type.getSqlName();
    } else if (field.getType().equals(String.class)) {
      sqlType = SqlType.TEXT.getSqlName();
    } else if (field.getType().equals(Long.class)) {
      sqlType = SqlType.INTEGER.getSqlName();
    } else if (field.getType().equals(Integer.class)) {
      sqlType = SqlType.INTEGER.getSqlName();
    } else if (field.getType().equals(Double.class)) {
      sqlType = SqlType.REAL.getSqlName();
    } else if (field.getType().equals(Float.class)) {
      sqlType = SqlType.REAL.getSqlName();
    } else if (field.getType().equals(Boolean.class)) {
      sqlType = SqlType.TEXT.getSqlName();
    } else if (field.getType().isEnum()) {
      sqlType = SqlType.TEXT.getSqlName();
    } else {
      throw new ClassCastException("The type " + field.getType() + " not supported");
    }

    return sqlType;
  }

  /**
   * Empty clauses leave only extra spaces, which SQL ignores; a primary-key, auto-increment Long
   * field named id yields 'id' INTEGER PRIMARY KEY AUTOINCREMENT with padding between the words.
   */
  public String getDefinition() {
    return "'" + getName() + "' " + getSqlType() + " " + notNullClause() + " "
        + primaryKeyClause() + " " + autoIncrementClause();
  }

  public Object getValue(Object entity) throws IllegalAccessException {
    return field.get(entity);
  }

  /**
   * setAccessible lets private entity fields be written.
   */
  public void setValue(Object entity, Object value) throws IllegalAccessException {
    field.setAccessible(true);
    field.set(entity, value);
  }

  /**
   * The field's Java class is checked before the annotation, so the JSON branch is reached only
   * for classes that none of the earlier branches match. A SQL NULL in a numeric column, or an
   * empty string for a Boolean or enum, leaves result null; setValue still runs, so the field is
   * overwritten with null.
   */
  public void readFrom(Object entity, Cursor cursor) throws IllegalAccessException {
    Object result = null;
    int index = cursor.getColumnIndex(getName());

    if (field.getType().equals(String.class)) {
      result = cursor.getString(index);
    } else if (field.getType().equals(Long.class)) {
      if (!cursor.isNull(index)) {
        result = cursor.getLong(index);
      }
    } else if (field.getType().equals(Integer.class)) {
      if (!cursor.isNull(index)) {
        result = cursor.getInt(index);
      }
    } else if (field.getType().equals(Double.class)) {
      if (!cursor.isNull(index)) {
        result = cursor.getDouble(index);
      }
    } else if (field.getType().equals(Float.class)) {
      if (!cursor.isNull(index)) {
        result = cursor.getFloat(index);
      }
    } else if (field.getType().equals(Boolean.class)) {
      String value = cursor.getString(index);
      if (!TextUtils.isEmpty(value)) {
        // Accepts "true" or "1"; "true" is what TableMapper.putValue writes through
        // String.valueOf. The text "false", or any other text, gives false.
        result = TRUE_VALUE.equals(value) || "1".equals(value);
      }
    } else if (field.getType().isEnum()) {
      String value = cursor.getString(index);
      if (!TextUtils.isEmpty(value)) {
        // The stored text must be a constant name, since Enum.valueOf throws
        // IllegalArgumentException otherwise.
        result = Enum.valueOf((Class) field.getType(), value);
      }
    } else if(column.type() == SqlType.JSON) {
      String value = cursor.getString(index);
      // Passing the generic type lets Gson rebuild parameterized fields, such as a List of some
      // class, with typed elements.
      result = getGson().fromJson(value, field.getGenericType() != null ? field.getGenericType() : field.getType());
    } else {
      throw new ClassCastException("The type " + field
          .getType() + " not supported");
    }

    setValue(entity, result);
  }

  /**
   * Evaluates to "true".
   */
  private static final String TRUE_VALUE = Boolean.TRUE.toString().toLowerCase();

  public com.google.gson.Gson getGson() {
    if (gson == null) {
      gson = GsonUtils.getGson();
    }
    return gson;
  }

  private String autoIncrementClause() {
    return isAutoIncrement() ? "AUTOINCREMENT" : "";
  }

  private String primaryKeyClause() {
    return isPrimaryKey() ? "PRIMARY KEY" : "";
  }

  private String notNullClause() {
    return isNotNull() ? "NOT NULL" : "";
  }
}
