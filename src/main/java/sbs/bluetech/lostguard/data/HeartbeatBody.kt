/*
 * Reports battery, network, permission health and app version; Moshi renames every field to
 * snake_case.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class HeartbeatBody(
    @Json(name = "battery_percent") val batteryPercent: Int?,
    @Json(name = "network_type") val networkType: String?,
    @Json(name = "permission_health") val permissionHealth: String,
    @Json(name = "app_version") val appVersion: String,
)
