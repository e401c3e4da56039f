/*
 * Adds no state to ReasonException; the class itself is what marks the no-data case.
 */
package ru.raltenor.base.services.exceptions;

import ru.raltenor.base.services.ReasonException;

/**
 * A request that found no data: screens show their empty state instead of reporting an error.
 */
public class EmptyResponseException extends ReasonException {

    public EmptyResponseException(int errorType, String errorString) {
        super(errorType, errorString);
    }
}
