/*
 * Holds an owner's access and refresh tokens together with their user profile.
 */
package sbs.bluetech.lostguard.data

data class OwnerSession(
    val accessToken: String,
    val refreshToken: String,
    val profile: UserProfile,
)
