/*
 * Runtime field marker that lets a null request field be skipped instead of rejected.
 */
package ru.raltenor.base.services.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OptionalParam {
}
