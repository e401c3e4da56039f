/*
 * Runtime field annotation giving the view id to bind and whether its state is saved.
 */
package ru.raltenor.base.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for view fields injection
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BindView {

    int id();

    boolean saveState() default false;
}
