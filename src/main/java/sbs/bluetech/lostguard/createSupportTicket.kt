/*
 * Sends the entered subject and message to the repository as a ticket in the fixed "GENERAL"
 * category, then writes the outcome into the shared Compose state: the ticket list, the input
 * fields, a status message and the busy flag.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.TicketResponse

internal suspend fun createSupportTicket(
    repository: LostGuardRepository,
    ticketSubject: MutableState<String>,
    ticketMessage: MutableState<String>,
    supportMessage: MutableState<String>,
    tickets: MutableState<List<TicketResponse>>,
    ticketBusy: MutableState<Boolean>,
) {
    val created = repository.createTicket(
        ticketSubject.value,
        "GENERAL",
        ticketMessage.value,
    )
    // A null result counts as failure, and the subject and message inputs are left as they were.
    if (created == null) {
        supportMessage.value = "Support request could not be created."
    } else {
        // The new ticket goes in front of the existing ones.
        tickets.value = listOf(created) + tickets.value
        ticketSubject.value = ""
        ticketMessage.value = ""
        supportMessage.value = "Support request created."
    }
    // Cleared after either result, once the repository call has returned.
    ticketBusy.value = false
}
