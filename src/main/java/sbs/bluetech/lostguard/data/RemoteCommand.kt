/*
 * Holds one remote command; Moshi maps the JSON key command_type to commandType.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class RemoteCommand(
    val id: String,
    @Json(name = "command_type") val commandType: String,
    val status: String,
)
