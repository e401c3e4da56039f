/*
 * Declares a runtime-visible method annotation that carries a progress id and a listener class.
 * When no handler is set, it defaults to the abstract NoProgressListener, so callers can tell an
 * unset handler by that class.
 */
package ru.raltenor.cardscore.service.api.progress;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface ProgressReport {
    int progressId() default 0;

    Class<? extends RequestProgressListener> handler() default NoProgressListener.class;

    /**
     * Default value of {@link #handler()} when none is set.
     */
    abstract class NoProgressListener implements RequestProgressListener {
    }
}
