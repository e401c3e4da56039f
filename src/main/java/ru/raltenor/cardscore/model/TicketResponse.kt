/*
 * ticket stays null when the answer leaves it out.
 */
package ru.raltenor.cardscore.model

/**
 * auth/ticket: the ticket that every later request sends in its default parameters.
 */
class TicketResponse : BaseResponse() {
    var ticket: String? = null
}
