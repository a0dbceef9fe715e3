/*
 * Request wrapper that sends several telemetry events together in one events array.
 */
package sbs.bluetech.lostguard.data

data class TelemetryBatchBody(
    val events: List<TelemetryEventBody>,
)
