/*
 * Holds a user's profile, mapping the JSON key display_name onto displayName.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class UserProfile(
    val id: String,
    val email: String,
    @Json(name = "display_name") val displayName: String,
    val role: String,
)
