/*
 * Request to create a remote command; the TTL defaults to 1800 seconds, thirty minutes.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class CreateCommandBody(
    @Json(name = "command_type") val commandType: String,
    @Json(name = "ttl_seconds") val ttlSeconds: Int = 1800
)
