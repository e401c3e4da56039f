package ru.raltenor.cardscore.model

/**
 * The user's card: cipherCode is the masked number, validTo ISO or MM/yy, photo the picture's
 * file name on the bank's image server.
 */
data class Card(
        var cardId: Long = 0,
        var cipherCode: String? = null,
        var validTo: String? = null,
        var name: String? = null,
        var photo: String? = null,
        var balance: Balance? = null
)
