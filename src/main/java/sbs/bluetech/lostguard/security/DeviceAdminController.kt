/*
 * Wraps DevicePolicyManager for this app's device admin receiver: it reports whether admin is
 * active, opens the system activation screen, removes admin and locks the screen. lockDevice reads
 * the state again before each lock and refuses when admin is inactive or the manager is missing.
 * Each outcome is logged with a shortened reason and returned as a DeviceAdminLockResult instead
 * of being thrown.
 */
package sbs.bluetech.lostguard.security

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class DeviceAdminController(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(DevicePolicyManager::class.java)
    private val component = ComponentName(appContext, LostGuardDeviceAdminReceiver::class.java)

    fun state(): DeviceAdminState {
        // A null manager and a thrown exception both count as inactive.
        val active = runCatching { manager?.isAdminActive(component) == true }.getOrDefault(false)
        return DeviceAdminState(
            active = active,
            canForceLock = active && manager != null,
        )
    }

    fun isAdminActive(): Boolean = state().active

    fun requestActivation(activity: Activity) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this@DeviceAdminController.component)
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "LostGuard can lock this phone during a recovery action that you explicitly request.",
            )
        }
        activity.startActivity(intent)
    }

    fun requestDeactivation() {
        runCatching { manager?.removeActiveAdmin(component) }
            .onFailure { error ->
                Log.w(TAG, "Device Admin deactivation failed: ${error::class.java.simpleName}")
            }
    }

    fun lockDevice(reason: String): DeviceAdminLockResult {
        val state = state()
        if (!state.active) {
            audit("LOCK_REJECTED", reason, "ADMIN_INACTIVE")
            return DeviceAdminLockResult.Inactive
        }
        if (!state.canForceLock) {
            audit("LOCK_REJECTED", reason, "CAPABILITY_UNAVAILABLE")
            return DeviceAdminLockResult.CapabilityUnavailable
        }
        return runCatching {
            // The non-null assertion holds because canForceLock is true only when manager is not
            // null.
            manager!!.lockNow()
            audit("LOCK_REQUESTED", reason, "SUCCESS")
            DeviceAdminLockResult.Locked
        }.getOrElse { error ->
            mapFailure(error).also {
                audit("LOCK_REJECTED", reason, it.reason)
            }
        }
    }

    private fun audit(event: String, reason: String, outcome: String) {
        // Only the first 80 characters of the reason reach the log.
        Log.i(TAG, "$event outcome=$outcome reason=${reason.take(80)}")
    }

    companion object {
        private const val TAG = "LostGuardDeviceAdmin"

        /**
         * Example: an IllegalStateException yields Failed("ILLEGALSTATEEXCEPTION"); names longer
         * than 80 characters are cut off.
         */
        fun mapFailure(error: Throwable): DeviceAdminLockResult.Failed =
            DeviceAdminLockResult.Failed(error::class.java.simpleName.uppercase().take(80))
    }
}
