/*
 * Re-arms recovery work when the device boots or this app is updated: it logs the trigger,
 * restores lost-mode state, then schedules heartbeat, command polling and the watchdog.
 */
package sbs.bluetech.lostguard.recovery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val rescheduleActions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED
        )
        // Any other broadcast, or a device with no stored record, leaves all work unscheduled.
        if (action !in rescheduleActions || SecureDeviceStore(context).read() == null) return

        TelemetryReporter.record(context, "BOOT_RESCHEDULE", "SCHEDULER", detail = action)
        LostModeController.restoreVisibleState(context)
        scheduleHeartbeat(context)
        scheduleCommandPolling(context)
        scheduleHeartbeatWatchdog(context)
    }
}
