/*
 * SQL column types with padded DDL keywords; JSON is stored as TEXT, and UNINITIALIZED means
 * infer.
 */
package ru.raltenor.base.database;

public enum SqlType {
  TEXT(" TEXT "),
  INTEGER(" INTEGER "),
  REAL(" REAL "),
  JSON(" TEXT "),
  UNINITIALIZED("");

  private String sqlName;

  SqlType(String sqlName) {
    this.sqlName = sqlName;
  }


  public String getSqlName() {
    return sqlName;
  }
}
