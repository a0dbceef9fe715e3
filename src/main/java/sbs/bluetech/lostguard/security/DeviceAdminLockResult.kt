/*
 * Outcomes of a lock request; only Failed carries a reason, which is the upper-cased exception
 * name.
 */
package sbs.bluetech.lostguard.security

sealed interface DeviceAdminLockResult {
    data object Locked : DeviceAdminLockResult
    data object Inactive : DeviceAdminLockResult
    data object CapabilityUnavailable : DeviceAdminLockResult
    data class Failed(val reason: String) : DeviceAdminLockResult
}
