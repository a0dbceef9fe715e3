/*
 * Carries a device's alias, maker, model and versions; Moshi maps both version fields to
 * snake_case keys.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class DeviceCreate(
    val alias: String,
    val manufacturer: String,
    val model: String,
    @Json(name = "android_version") val androidVersion: String,
    @Json(name = "app_version") val appVersion: String,
)
