/*
 * Decides whether a location fix is too coarse to keep, how long to wait before retrying, and
 * which of two fixes is better. Fixes without accuracy always need a retry, and a radius of
 * exactly 150 m is still accepted.
 */
package sbs.bluetech.lostguard.recovery

import android.location.Location

object LocationAccuracyPolicy {
    const val PoorAccuracyMeters: Float = 150f
    const val NormalRetryDelayMillis: Long = 10_000L
    const val EmergencyRetryDelayMillis: Long = 15_000L

    fun needsRetry(location: Location): Boolean = needsRetry(location.accuracy, location.hasAccuracy())

    fun needsRetry(accuracyMeters: Float, hasAccuracy: Boolean = true): Boolean =
        !hasAccuracy || accuracyMeters > PoorAccuracyMeters

    fun delayMillis(emergency: Boolean): Long =
        if (emergency) EmergencyRetryDelayMillis else NormalRetryDelayMillis

    /**
     * A first fix without accuracy yields second even if second also lacks it. Equal radii such as
     * 20 and 20 return second, because betterAccuracy returns first's value, which then equals
     * second.accuracy.
     */
    fun betterFix(first: Location, second: Location?): Location {
        if (second == null) return first
        if (!first.hasAccuracy()) return second
        if (!second.hasAccuracy()) return first
        return if (betterAccuracy(first.accuracy, second.accuracy) == second.accuracy) second else first
    }

    /**
     * A null or equal second value keeps the first value, and only a strictly smaller radius wins.
     */
    fun betterAccuracy(firstAccuracyMeters: Float, secondAccuracyMeters: Float?): Float =
        if (secondAccuracyMeters != null && secondAccuracyMeters < firstAccuracyMeters) {
            secondAccuracyMeters
        } else {
            firstAccuracyMeters
        }
}
