/*
 * Reply to a telemetry upload, giving counts of accepted and duplicate events.
 */
package sbs.bluetech.lostguard.data

data class TelemetryIngestResponse(
    val accepted: Int,
    val duplicates: Int,
)
