/*
 * Ticket summary returned by the API, with created_at mapped to createdAt and every field
 * non-null.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class TicketResponse(
    val id: String,
    val subject: String,
    val category: String,
    val priority: String,
    val status: String,
    @Json(name = "created_at") val createdAt: String,
)
