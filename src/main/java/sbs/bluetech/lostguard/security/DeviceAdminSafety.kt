package sbs.bluetech.lostguard.security

/**
 * Safety policy for device-admin lock commands: a lock is only allowed when the
 * admin is active and the request was intentional.
 */
internal object DeviceAdminSafety {
    fun mayLockFromIntentionalRequest(isAdminActive: Boolean, intentionalRequest: Boolean): Boolean =
        isAdminActive && intentionalRequest
}
