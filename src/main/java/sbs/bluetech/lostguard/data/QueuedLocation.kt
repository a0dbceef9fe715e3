/*
 * Carries one captured position fix with its accuracy, source and attempt count.
 */
package sbs.bluetech.lostguard.data

data class QueuedLocation(
    val id: String,
    val capturedAt: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val source: String,
    val attemptCount: Int,
)
