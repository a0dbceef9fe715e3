/*
 * Holds a device's tracking policy as read from JSON, with @Json mapping each snake_case key onto
 * its camelCase property.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

/**
 * ownerConsentedAt is a nullable string, so a missing consent time stays null, and no time,
 * timezone or range checks happen here.
 */
data class TrackingPolicyResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "periodic_tracking_enabled") val periodicTrackingEnabled: Boolean,
    @Json(name = "interval_minutes") val intervalMinutes: Int,
    @Json(name = "retention_days") val retentionDays: Int,
    val timezone: String,
    @Json(name = "work_windows") val workWindows: List<TrackingWorkWindow> = emptyList(),
    @Json(name = "schedule_flex_minutes") val scheduleFlexMinutes: Int = 0,
    @Json(name = "dwell_detection_enabled") val dwellDetectionEnabled: Boolean = false,
    @Json(name = "dwell_threshold_minutes") val dwellThresholdMinutes: Int = 30,
    @Json(name = "dwell_radius_meters") val dwellRadiusMeters: Int = 100,
    @Json(name = "owner_consented_at") val ownerConsentedAt: String? = null,
)
