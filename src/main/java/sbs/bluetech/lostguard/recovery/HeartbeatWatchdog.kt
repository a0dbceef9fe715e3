/*
 * Keeps an inexact repeating alarm that sends WatchdogAction to HeartbeatWatchdogReceiver about
 * every 30 minutes. It also stores the wall-clock time of the last successful heartbeat in shared
 * preferences for shouldRecoverHeartbeat to judge against a 45-minute limit. Scheduling and
 * cancelling build the PendingIntent with the same request code, component and action, so
 * cancelling finds the one that scheduling created.
 */
package sbs.bluetech.lostguard.recovery

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.TimeUnit

internal const val WatchdogAction = "sbs.bluetech.lostguard.action.HEARTBEAT_WATCHDOG"
private const val WatchdogPreferences = "lostguard_monitoring_state"
private const val LastHeartbeatSuccessKey = "last_heartbeat_success_at_ms"
private const val WatchdogRequestCode = 302
private val WatchdogIntervalMs = TimeUnit.MINUTES.toMillis(30)
val HeartbeatStaleAfterMs = TimeUnit.MINUTES.toMillis(45)

/**
 * A heartbeat counts as stale when none was ever recorded or when at least staleAfterMs has
 * passed. For example, last=1_000_000 and now=3_700_000 gives 2_700_000 (45 min), which is stale,
 * while 44 minutes is not.
 */
fun shouldRecoverHeartbeat(lastSuccessAtMs: Long?, nowMs: Long, staleAfterMs: Long = HeartbeatStaleAfterMs): Boolean =
    lastSuccessAtMs == null || nowMs - lastSuccessAtMs >= staleAfterMs

private fun watchdogPendingIntent(context: Context, flags: Int): PendingIntent? =
    PendingIntent.getBroadcast(
        context,
        WatchdogRequestCode,
        Intent(context, HeartbeatWatchdogReceiver::class.java).setAction(WatchdogAction),
        flags
    )

fun scheduleHeartbeatWatchdog(context: Context) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val pendingIntent = watchdogPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        ?: return
    // The first alarm fires 30 minutes after now on the elapsed-realtime clock, which keeps
    // running during sleep and wakes the device. Inexact delivery can come later than that.
    alarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + WatchdogIntervalMs,
        WatchdogIntervalMs,
        pendingIntent
    )
}

fun cancelHeartbeatWatchdog(context: Context) {
    // FLAG_NO_CREATE yields null when nothing was scheduled, so cancelling then does nothing.
    val pendingIntent = watchdogPendingIntent(context, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        ?: return
    context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent)
    pendingIntent.cancel()
}

fun recordHeartbeatSuccess(context: Context, nowMs: Long = System.currentTimeMillis()) {
    context.getSharedPreferences(WatchdogPreferences, Context.MODE_PRIVATE)
        .edit().putLong(LastHeartbeatSuccessKey, nowMs).apply()
}

/**
 * A missing or zero value reads as null, which shouldRecoverHeartbeat treats as stale.
 */
fun lastHeartbeatSuccessAt(context: Context): Long? =
    context.getSharedPreferences(WatchdogPreferences, Context.MODE_PRIVATE)
        .getLong(LastHeartbeatSuccessKey, 0L)
        .takeIf { it > 0L }

fun clearLastHeartbeatSuccess(context: Context) {
    context.getSharedPreferences(WatchdogPreferences, Context.MODE_PRIVATE)
        .edit().remove(LastHeartbeatSuccessKey).apply()
}
