package ru.raltenor.cardscore.service.api.call;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime marker for API call methods.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface ApiCall {

    String tag() default "";

    int rawResId() default 0;

    Class<? extends StreamProvider> handler() default NoApiHandler.class;

    /**
     * Defaults to false, so a marked method counts as disabled unless enabled = true is set.
     */
    boolean enabled() default false;

    /**
     * Default value of {@link #handler()} when none is set.
     */
    abstract class NoApiHandler implements StreamProvider {
    }
}
