/*
 * Wraps a refresh token, which Moshi writes under the refresh_token key.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

data class RefreshBody(@Json(name = "refresh_token") val refreshToken: String)
