/*
 * Handles the watchdog alarm. It ignores other actions and does nothing while SecureDeviceStore
 * holds no record. Otherwise, when the last heartbeat success is missing or older than the stale
 * limit, it logs a warning event, re-arms the periodic heartbeat and sends one immediately.
 */
package sbs.bluetech.lostguard.recovery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

class HeartbeatWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != WatchdogAction || SecureDeviceStore(context).read() == null) return
        val last = lastHeartbeatSuccessAt(context)
        val now = System.currentTimeMillis()
        // Uses the default 45-minute limit, and a null last time counts as stale.
        val stale = shouldRecoverHeartbeat(last, now)
        Log.i("LostGuardWatchdog", "Watchdog fired; stale=$stale")
        if (stale) {
            // Re-arm the periodic heartbeat and send one right away.
            TelemetryReporter.record(context, eventType = "WATCHDOG_RECOVERY", component = "SCHEDULER", severity = "WARNING", code = "HEARTBEAT_STALE")
            scheduleHeartbeat(context)
            heartbeatNow(context)
        }
    }
}
