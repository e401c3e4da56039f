/*
 * Every level is nullable: a group may be missing, or present with a null operations array.
 */
package ru.raltenor.cardscore.model

/**
 * data/card/operations: the card's operations in the asked period, in three groups.
 */
class TransactionsResponse : BaseResponse() {
    var doneOperations: Operations? = null
    var authedOperations: Operations? = null
    var canceledOperations: Operations? = null

    class Operations {
        var operations: Array<CardTransaction>? = null
    }
}
