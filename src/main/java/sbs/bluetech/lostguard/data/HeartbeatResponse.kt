/*
 * Holds the server's reply to a heartbeat, mapping its snake_case JSON keys to Kotlin properties
 * through Moshi @Json names. It carries the lost-mode flag, the tracking settings and work
 * windows, and the details of the current plan.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class HeartbeatResponse(
    @Json(name = "server_time") val serverTime: String,
    @Json(name = "lost_mode") val lostMode: Boolean,
    @Json(name = "periodic_tracking_enabled") val periodicTrackingEnabled: Boolean = false,
    @Json(name = "tracking_active_now") val trackingActiveNow: Boolean = false,
    @Json(name = "tracking_interval_minutes") val trackingIntervalMinutes: Int = 15,
    @Json(name = "retention_days") val retentionDays: Int = 30,
    val timezone: String = "Asia/Tehran",
    @Json(name = "work_windows") val workWindows: List<TrackingWorkWindow> = emptyList(),
    @Json(name = "schedule_flex_minutes") val scheduleFlexMinutes: Int = 0,
    @Json(name = "current_plan_code") val currentPlanCode: String = "FREE",
    @Json(name = "current_plan_name") val currentPlanName: String = "Free",
    @Json(name = "current_plan_scope") val currentPlanScope: String = "PERSONAL",
    @Json(name = "current_plan_retention_days") val currentPlanRetentionDays: Int = 30,
    @Json(name = "current_plan_interval_minutes") val currentPlanIntervalMinutes: Int = 15,
    @Json(name = "current_plan_max_devices") val currentPlanMaxDevices: Int = 1,
    @Json(name = "promotion_ends_at") val promotionEndsAt: String? = null,
)
