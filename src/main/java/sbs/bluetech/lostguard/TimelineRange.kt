/*
 * Timeline filter windows in milliseconds, e.g. DAYS_7 is 604,800,000; ALL has none.
 */
package sbs.bluetech.lostguard

internal enum class TimelineRange(val label: String, val durationMs: Long?) { HOURS_24("۲۴ ساعت", 24L*60*60*1000), DAYS_7("۷ روز", 7L*24*60*60*1000), DAYS_30("۳۰ روز", 30L*24*60*60*1000), ALL("همه", null) }
