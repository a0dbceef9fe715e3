package sbs.bluetech.lostguard.security

internal data class DeviceAdminState(val active: Boolean, val canForceLock: Boolean)
