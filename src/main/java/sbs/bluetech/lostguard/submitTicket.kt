/*
 * Sends a GENERAL-category ticket built from the entered subject and message. On success the
 * ticket goes to the front of the list, both inputs are cleared and a confirmation is shown. On a
 * null result only a failure note is set.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.TicketResponse

internal suspend fun submitTicket(
    repository: LostGuardRepository,
    ticketSubject: MutableState<String>,
    ticketMessage: MutableState<String>,
    supportMessage: MutableState<String>,
    tickets: MutableState<List<TicketResponse>>,
    ticketBusy: MutableState<Boolean>
) {
    repository.createTicket(
        subject = ticketSubject.value,
        category = "GENERAL",
        message = ticketMessage.value
    )?.let {
        // Builds a new list with the new ticket first and assigns it, so observers of tickets see
        // the change.
        tickets.value = listOf(it) + tickets.value
        ticketSubject.value = ""
        ticketMessage.value = ""
        supportMessage.value = "درخواست ثبت شد."
    } ?: run { supportMessage.value = "درخواست پشتیبانی ثبت نشد." }
    ticketBusy.value = false
}
