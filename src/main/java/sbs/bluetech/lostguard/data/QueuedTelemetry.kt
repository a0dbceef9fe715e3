/*
 * Carries one telemetry event, where code, duration and detail may each be null.
 */
package sbs.bluetech.lostguard.data

data class QueuedTelemetry(
    val id: String,
    val eventType: String,
    val severity: String,
    val component: String,
    val code: String?,
    val occurredAt: String,
    val durationMs: Long?,
    val detail: String?,
)
