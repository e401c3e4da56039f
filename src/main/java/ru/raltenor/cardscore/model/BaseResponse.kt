/*
 * Subclasses add their payload and inherit errorCode, errorDesc and hasError, so one check serves
 * every answer.
 */
package ru.raltenor.cardscore.model

/**
 * Fields every answer of the bank's server may carry. A missing or zero errorCode means success;
 * 1010 is an expired session, 701 and 702 are login and password field errors.
 */
open class BaseResponse {
    var errorCode: Int? = null
    var errorDesc: String? = null

    fun hasError() = errorCode != null && errorCode != 0
}
