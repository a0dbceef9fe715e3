/*
 * Moshi-mapped reply carrying an issued SMS recovery command with its message, nonce and
 * timestamps.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class SmsRecoveryCommandResponse(
    val command: String,
    val message: String,
    val nonce: String,
    @Json(name = "issued_at") val issuedAt: String,
    @Json(name = "expires_at") val expiresAt: String?,
    @Json(name = "one_time") val oneTime: Boolean = true,
    @Json(name = "private_code") val privateCode: String? = null,
)
