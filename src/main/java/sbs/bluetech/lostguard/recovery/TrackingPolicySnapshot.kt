/*
 * Stores fields from a HeartbeatResponse in a private SharedPreferences file and reads them back
 * to decide whether location tracking applies right now. save writes every field in one editor
 * commit and stamps the device time. currentPlan rebuilds plan details, using fixed defaults for
 * anything never saved. shouldTrackNow and isOrganizationWorkWindow both go through
 * isWorkScheduleActive, which resolves the stored zone, decodes the windows and hands them to the
 * top-level isTrackingWindowActive. After clear, every read falls back to its defaults, so
 * tracking reports disabled.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import sbs.bluetech.lostguard.data.HeartbeatResponse

object TrackingPolicySnapshot {
    private const val Preferences = "lostguard_tracking_policy_snapshot"
    private const val Enabled = "server_enabled"
    private const val Timezone = "timezone"
    private const val FlexMinutes = "flex_minutes"
    private const val Windows = "windows"
    private const val PlanCode = "plan_code"
    private const val PlanName = "plan_name"
    private const val PlanScope = "plan_scope"
    private const val PlanRetentionDays = "plan_retention_days"
    private const val PlanIntervalMinutes = "plan_interval_minutes"
    private const val PlanMaxDevices = "plan_max_devices"
    private const val PromotionEndsAt = "promotion_ends_at"
    private const val ReceivedAt = "received_at"
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    fun save(context: Context, response: HeartbeatResponse) {
        // Windows are encoded as "weekday,start,end" items joined by ';'; on read, parseWindows
        // keeps only items with HH:mm times and a weekday in 0..6.
        val windows = response.workWindows.joinToString(";") { item ->
            "${item.weekday},${item.start},${item.end}"
        }
        // All keys go into one editor, so a single apply stores them together.
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(Enabled, response.periodicTrackingEnabled)
            .putString(Timezone, response.timezone)
            .putInt(FlexMinutes, response.scheduleFlexMinutes)
            .putString(Windows, windows)
            .putString(PlanCode, response.currentPlanCode)
            .putString(PlanName, response.currentPlanName)
            .putString(PlanScope, response.currentPlanScope)
            .putInt(PlanRetentionDays, response.currentPlanRetentionDays)
            .putInt(PlanIntervalMinutes, response.currentPlanIntervalMinutes)
            .putInt(PlanMaxDevices, response.currentPlanMaxDevices)
            .putString(PromotionEndsAt, response.promotionEndsAt)
            .putLong(ReceivedAt, System.currentTimeMillis())
            .apply()
    }

    /**
     * With nothing saved this gives FREE, 30 days, 15 minutes, 1 device, no promotion and
     * receivedAt 0.
     */
    fun currentPlan(context: Context): PlanSnapshot {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        return PlanSnapshot(
            preferences.getString(PlanCode, "FREE") ?: "FREE",
            preferences.getString(PlanName, "Free") ?: "Free",
            preferences.getString(PlanScope, "PERSONAL") ?: "PERSONAL",
            preferences.getInt(PlanRetentionDays, 30),
            preferences.getInt(PlanIntervalMinutes, 15),
            preferences.getInt(PlanMaxDevices, 1),
            preferences.getString(PromotionEndsAt, null),
            preferences.getLong(ReceivedAt, 0L)
        )
    }

    fun isServerEnabled(context: Context): Boolean =
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .getBoolean(Enabled, false)

    /**
     * Needs the stored server flag first; when it is on and no windows are saved, the schedule
     * check returns true.
     */
    fun shouldTrackNow(context: Context, instant: Instant = Instant.now()): Boolean {
        if (!isServerEnabled(context)) return false
        return isWorkScheduleActive(context, instant)
    }

    /**
     * Ignores the enabled flag; any scope but BUSINESS, including the PERSONAL default, counts as
     * inside the window.
     */
    fun isOrganizationWorkWindow(context: Context, instant: Instant = Instant.now()): Boolean {
        val scope = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .getString(PlanScope, "PERSONAL")
        if (scope != "BUSINESS") return true
        return isWorkScheduleActive(context, instant)
    }

    private fun isWorkScheduleActive(context: Context, instant: Instant): Boolean {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        // ZoneId.of throws on a malformed or unknown id, so a bad stored zone falls back to UTC.
        val zone = runCatching {
            ZoneId.of(preferences.getString(Timezone, "Asia/Tehran") ?: "Asia/Tehran")
        }.getOrDefault(ZoneId.of("UTC"))
        // An empty string splits into one empty item with a single part, which is dropped; the
        // empty list then makes every instant active.
        val windows = parseWindows(preferences.getString(Windows, "") ?: "")
        val now = instant.atZone(zone)
        return isTrackingWindowActive(
            now = now,
            windows = windows,
            flexMinutes = preferences.getInt(FlexMinutes, 0)
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Malformed items are skipped one by one, so a single bad item does not discard the other
     * windows.
     */
    private fun parseWindows(encoded: String): List<TrackingWindow> = encoded
        .split(';')
        .mapNotNull { item ->
            val parts = item.split(',')
            if (parts.size != 3) return@mapNotNull null
            val weekday = parts[0].toIntOrNull()?.takeIf { it in 0..6 } ?: return@mapNotNull null
            val start = runCatching { LocalTime.parse(parts[1], formatter) }.getOrNull()
                ?: return@mapNotNull null
            val end = runCatching { LocalTime.parse(parts[2], formatter) }.getOrNull()
                ?: return@mapNotNull null
            TrackingWindow(weekday, start, end)
        }
}

/**
 * Returns true when now falls inside any window widened by the flex on both sides, with inclusive
 * bounds; an empty list means always active.
 */
fun isTrackingWindowActive(now: ZonedDateTime, windows: List<TrackingWindow>, flexMinutes: Int): Boolean {
    if (windows.isEmpty()) return true
    // The flex is clamped to 0..180, so a negative value acts as 0 and 500 acts as 180.
    val flex = flexMinutes.coerceIn(0, 180).toLong()
    // The previous day is checked too, so windows running past midnight still match, and the next
    // day, so the flex before a window starting just after midnight does too.
    for (dayOffset in listOf(0L, -1L, 1L)) {
        val date = now.toLocalDate().plusDays(dayOffset)
        // Maps ISO Monday=1..Sunday=7 to 0..6 starting at Monday: Monday gives (1+6)%7=0 and
        // Sunday gives 13%7=6.
        val weekday = (date.dayOfWeek.value + 6) % 7
        for (window in windows.filter { it.weekday == weekday }) {
            var start = ZonedDateTime.of(date, window.start, now.zone)
            var end = ZonedDateTime.of(date, window.end, now.zone)
            // An end at or before the start moves to the next day; 22:00–02:00 on day d ends at
            // 02:00 on d+1, and equal times span 24 hours.
            if (!end.isAfter(start)) {
                end = end.plusDays(1)
            }
            // Example: 09:00–17:00 with a flex of 30 matches from 08:30 through 17:30 inclusive.
            start = start.minusMinutes(flex)
            end = end.plusMinutes(flex)
            if (!now.isBefore(start) && !now.isAfter(end)) return true
        }
    }
    return false
}
