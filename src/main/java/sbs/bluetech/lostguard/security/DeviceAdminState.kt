/*
 * Holds whether the device admin is active and can force-lock.
 */
package sbs.bluetech.lostguard.security

data class DeviceAdminState(val active: Boolean, val canForceLock: Boolean)
