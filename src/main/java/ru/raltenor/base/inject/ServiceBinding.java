/*
 * Runtime-retained annotation carrying a name, empty by default, and a CaseStyle,
 * CaseStyle.DEFAULT by default.
 */
package ru.raltenor.base.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.raltenor.base.services.request.CaseStyle;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceBinding {

    /**
     * Service name
     */
    String name() default "";

    /**
     * Case of the value
     */
    CaseStyle caseStyle() default CaseStyle.DEFAULT;
}
