package ru.raltenor.base.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for screen fragment to specify layout resource
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LayoutRes {

    /**
     * A value of zero or below makes ViewBinder use the direct superclass's annotation.
     */
    int layoutId();
}
