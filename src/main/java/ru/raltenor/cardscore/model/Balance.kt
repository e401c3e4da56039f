/*
 * Every field starts null, so a value the answer leaves out reads as null; check amounts before
 * doing arithmetic.
 */
package ru.raltenor.cardscore.model

import java.util.Date

/**
 * data/card/balance: the card's balance as of actualDate, with the reserved income and expense.
 */
class Balance : BaseResponse() {
    var balance: Double? = null
    var actualDate: Date? = null
    var reservedSumDebit: Double? = null
    var reservedSumCredit: Double? = null
    var currency: String? = null
}
