package ru.raltenor.base.services.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field sent as a form parameter. A null value needs OptionalParam.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    /**
     * name of the parameter to be included into request
     * if name is not set, field name will be used
     */
    String name() default "";

    CaseStyle caseStyle() default CaseStyle.DEFAULT;
}
