/*
 * One telemetry event for Moshi serialization under snake_case JSON names; code and duration may
 * be null.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class TelemetryEventBody(
    @Json(name = "event_id") val eventId: String,
    @Json(name = "event_type") val eventType: String,
    val severity: String,
    val component: String,
    val code: String? = null,
    @Json(name = "app_version") val appVersion: String,
    @Json(name = "occurred_at") val occurredAt: String,
    @Json(name = "duration_ms") val durationMs: Long? = null,
    val metadata: Map<String, String> = emptyMap(),
)
