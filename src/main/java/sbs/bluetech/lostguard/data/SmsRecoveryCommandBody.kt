/*
 * Request body for an SMS recovery command; by default it asks for one-time use valid for 300
 * seconds.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class SmsRecoveryCommandBody(
    val command: String,
    val format: String = "ONE_TIME",
    @Json(name = "valid_for_seconds") val validForSeconds: Int? = 300,
)
