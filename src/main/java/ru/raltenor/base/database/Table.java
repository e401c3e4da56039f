package ru.raltenor.base.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an entity class stored in a database table.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
  /**
   * An empty name means the entity class's simple name is used.
   */
  String name() default "";
}
