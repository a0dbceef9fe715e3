/*
 * Body a device posts to acknowledge a command, with optional result JSON or failure details.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class CommandAck(val status: String, @Json(name = "result_json") val resultJson: String? = null, @Json(name = "failure_code") val failureCode: String? = null, @Json(name = "failure_message") val failureMessage: String? = null)
