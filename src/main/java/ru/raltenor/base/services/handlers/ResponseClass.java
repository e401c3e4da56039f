package ru.raltenor.base.services.handlers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Аннотация для указания класса, в который разбирается json-ответ.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseClass {
    /**
     * parseJson reads this by reflection at runtime, so it needs RUNTIME retention.
     */
    Class value();
}
