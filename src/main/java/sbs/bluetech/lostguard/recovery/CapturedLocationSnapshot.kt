/*
 * Holds one captured location fix; freshness is FRESH up to 600 seconds old, so 601 gives
 * LAST_KNOWN.
 */
package sbs.bluetech.lostguard.recovery

import java.time.Instant

data class CapturedLocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val capturedAt: Instant,
    val ageSeconds: Long
) {
    val freshness: String
        get() = if (ageSeconds <= 600) "FRESH" else "LAST_KNOWN"
}
