/*
 * Pairs an id with a token that Moshi reads from the device_token key.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class DeviceEnrollment(
    val id: String,
    @Json(name = "device_token") val deviceToken: String,
)
