/*
 * One message in a ticket thread, read from snake_case JSON keys; both sender ids are nullable,
 * and isInternal has a Kotlin default of false.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class TicketMessage(
    val id: String,
    @Json(name = "ticket_id") val ticketId: String,
    @Json(name = "sender_user_id") val senderUserId: String? = null,
    @Json(name = "sender_admin_id") val senderAdminId: String? = null,
    val message: String,
    @Json(name = "is_internal") val isInternal: Boolean = false,
    @Json(name = "created_at") val createdAt: String,
)
