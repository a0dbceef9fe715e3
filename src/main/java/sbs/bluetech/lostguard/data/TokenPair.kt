/*
 * Access and refresh token strings, read from snake_case JSON keys.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class TokenPair(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String,
)
