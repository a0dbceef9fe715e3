/*
 * Holds one location record read from JSON. Unlike LocationBody, its accuracyMeters is a Double
 * rather than a Float.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class OwnerLocation(
    val id: String,
    @Json(name = "captured_at") val capturedAt: String,
    val latitude: Double,
    val longitude: Double,
    @Json(name = "accuracy_meters") val accuracyMeters: Double,
)
