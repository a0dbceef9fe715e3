/*
 * Request body holding the text of one message added to a support ticket.
 */
package sbs.bluetech.lostguard.data

data class TicketMessageCreateBody(
    val message: String,
)
