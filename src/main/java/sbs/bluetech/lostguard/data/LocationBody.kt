/*
 * Carries one location fix to be serialized as JSON, with keys renamed through Moshi @Json
 * annotations.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

/**
 * source defaults to FUSED and ownerConsent to true, while capturedAt stays a plain string.
 */
data class LocationBody(
    @Json(name = "idempotency_key") val idempotencyKey: String,
    val latitude: Double,
    val longitude: Double,
    @Json(name = "accuracy_meters") val accuracyMeters: Float,
    val source: String = "FUSED",
    @Json(name = "captured_at") val capturedAt: String,
    @Json(name = "owner_consent") val ownerConsent: Boolean = true,
)
