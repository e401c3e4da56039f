/*
 * Runtime annotation read by ColumnInfo; an empty name falls back to the field name, and
 * UNINITIALIZED type means inferring it from the field's class.
 */
package ru.raltenor.base.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to configure field in a database table.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
  String name() default "";
  boolean primaryKey() default false;
  boolean autoIncrement() default false;
  SqlType type() default SqlType.UNINITIALIZED;
  boolean nullable() default true;
  boolean lookupKey() default false;
}
