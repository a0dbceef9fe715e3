/*
 * Holds a device id and token, with owner tokens null unless given.
 */
package sbs.bluetech.lostguard.data

data class DeviceCredentials(
    val id: String,
    val token: String,
    val ownerAccessToken: String? = null,
    val ownerRefreshToken: String? = null,
)
