/*
 * Reports whether the auto-start permission is granted on Xiaomi and Redmi devices by reading an
 * app-op for this app's uid and package; every other device, a missing AppOpsManager or a thrown
 * lookup yields UNKNOWN.
 */
package sbs.bluetech.lostguard.security

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

object AutoStartHealth {
    enum class State {
        ENABLED,
        DISABLED,
        UNKNOWN,
    }

    fun state(context: Context): State {
        val manufacturer = Build.MANUFACTURER.lowercase()
        if ("xiaomi" !in manufacturer && "redmi" !in manufacturer) return State.UNKNOWN
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return State.UNKNOWN
        val mode = runCatching {
            appOps.checkOpNoThrow(XiaomiAutoStartOp, Process.myUid(), context.packageName)
        }.getOrNull()
        // Modes other than allowed, ignored or errored, such as the default mode or a null from a
        // failed call, stay UNKNOWN rather than being guessed.
        return when (mode) {
            AppOpsManager.MODE_ALLOWED -> State.ENABLED
            AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> State.DISABLED
            else -> State.UNKNOWN
        }
    }

    private const val XiaomiAutoStartOp = "MIUIOP(10008)"
}
