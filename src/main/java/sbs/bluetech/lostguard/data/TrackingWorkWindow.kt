/*
 * Pairs a weekday number with start and end strings; neither is validated here.
 */
package sbs.bluetech.lostguard.data

data class TrackingWorkWindow(
    val weekday: Int,
    val start: String,
    val end: String,
)
