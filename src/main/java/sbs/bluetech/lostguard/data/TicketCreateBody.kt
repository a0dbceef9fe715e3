/*
 * Request body for opening a support ticket, with device_id optional and null by default.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class TicketCreateBody(
    val subject: String,
    val category: String,
    val message: String,
    @Json(name = "device_id") val deviceId: String? = null,
)
