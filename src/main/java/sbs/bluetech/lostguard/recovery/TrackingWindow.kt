/*
 * One weekly window: weekday 0 is Monday through 6 Sunday, and end may precede start.
 */
package sbs.bluetech.lostguard.recovery

import java.time.LocalTime

data class TrackingWindow(
    val weekday: Int,
    val start: LocalTime,
    val end: LocalTime
)
