/*
 * SMS recovery settings as read through Moshi: an enable flag, an optional secret, sender and
 * recipient lists that default to empty, and a version number.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class SmsRecoveryConfig(
    val enabled: Boolean,
    val secret: String?,
    @Json(name = "allowed_senders") val allowedSenders: List<String> = emptyList(),
    @Json(name = "safe_recipients") val safeRecipients: List<String> = emptyList(),
    val version: Int = 0,
)
