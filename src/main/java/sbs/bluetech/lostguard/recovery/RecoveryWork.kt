/*
 * Collects device status for heartbeats, schedules the app's WorkManager jobs, tears down all
 * recovery state, runs commands from the server and syncs the SMS recovery config. heartbeatBody
 * reads battery, network and permission state. The schedule and now functions place heartbeat,
 * command-poll and outbox-flush workers under fixed unique names and tags. executePendingCommands
 * fetches pending commands and runs them one at a time under a process-wide mutex. It sends status
 * acknowledgements before and after each one and stores outcomes in a ledger so a command that
 * already finished is not run again.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sbs.bluetech.lostguard.BuildConfig
import sbs.bluetech.lostguard.data.ApiProvider
import sbs.bluetech.lostguard.data.CommandAck
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.HeartbeatBody
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.data.TelemetryReporter

private const val HeartbeatWorkName = "lostguard-heartbeat"
private const val HeartbeatWorkTag = "lostguard-heartbeat-work"
private const val CommandPollWorkName = "lostguard-command-poll"
private const val CommandPollNowWorkName = "lostguard-command-poll-now"
private const val CommandPollWorkTag = "lostguard-command-poll-work"
private const val OutboxFlushWorkName = "lostguard-outbox-flush"
private const val OutboxFlushWorkTag = "lostguard-outbox-flush-work"
private const val CommandPollIntervalMinutes = 15L
private const val CommandExecutionTimeoutMillis = 75_000L
/**
 * Shared by every call to executePendingCommands in this process, so a periodic poll and an
 * immediate poll that overlap cannot run commands at the same time.
 */
private val commandExecutionMutex = Mutex()

internal fun heartbeatBody(context: Context): HeartbeatBody {
    // A capacity outside 0..100, such as an unsupported-property result, is sent as null instead
    // of a bogus percentage.
    val batteryPercent = context.getSystemService(BatteryManager::class.java)
        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        ?.takeIf { it in 0..100 }
    return HeartbeatBody(batteryPercent, networkType(context), permissionHealth(context), BuildConfig.VERSION_NAME)
}

private fun networkType(context: Context): String? {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
    // Checks run in order, so a network that reports both Wi-Fi and cellular transports is
    // reported as WIFI.
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        else -> "OTHER"
    }
}

/**
 * Reports HEALTHY only when some location permission, background location and notifications are
 * all available; any one missing makes it DEGRADED.
 */
private fun permissionHealth(context: Context): String {
    val foreground = listOf(
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // Below Android Q there is no separate background location permission, so it counts as
    // granted; notifications are treated the same way below Tiramisu.
    val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    val notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    // For example, foreground granted, background denied and notifications granted gives
    // "true|false|true".
    val signature = "$foreground|$background|$notifications"
    val prefs = context.getSharedPreferences("lostguard_permission_state", Context.MODE_PRIVATE)
    // Telemetry is recorded only when the signature differs from the stored one, including the
    // first call when nothing is stored yet, so unchanged state is not reported on every
    // heartbeat.
    if (prefs.getString("last", null) != signature) {
        TelemetryReporter.record(context, "PERMISSION_STATE_CHANGED", "PERMISSIONS", detail = "foreground=$foreground,background=$background,notifications=$notifications")
        prefs.edit().putString("last", signature).apply()
    }
    return if (foreground && background && notifications) "HEALTHY" else "DEGRADED"
}

internal fun scheduleHeartbeat(
    context: Context,
    intervalMinutes: Int = PeriodicTrackingConsent.appliedIntervalMinutes(context),
) {
    // The interval is clamped to 15..1440 minutes, so 5 becomes 15 and 2000 becomes 1440.
    val request = PeriodicWorkRequestBuilder<HeartbeatWorker>(
        intervalMinutes.coerceIn(15, 1_440).toLong(),
        TimeUnit.MINUTES,
    )
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
        .addTag(HeartbeatWorkTag)
        .build()
    // UPDATE changes an already scheduled heartbeat in place instead of adding a second one.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        HeartbeatWorkName,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
}

internal fun scheduleCommandPolling(context: Context) {
    val request = PeriodicWorkRequestBuilder<CommandPollingWorker>(
        CommandPollIntervalMinutes,
        TimeUnit.MINUTES,
    )
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .addTag(CommandPollWorkTag)
        .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        CommandPollWorkName,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
}

internal fun scheduleOutboxFlush(context: Context) {
    // If the worker asks for a retry, the exponential backoff starts at 30 seconds and roughly
    // doubles each time: 30 s, 60 s, 120 s.
    val request = OneTimeWorkRequestBuilder<OutboxFlushWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .addTag(OutboxFlushWorkTag)
        .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            30,
            TimeUnit.SECONDS,
        )
        .build()
    // KEEP drops this request while a flush with the same name is still pending or running, so
    // repeated calls do not queue extra flushes.
    WorkManager.getInstance(context).enqueueUniqueWork(
        OutboxFlushWorkName,
        ExistingWorkPolicy.KEEP,
        request,
    )
}

internal fun heartbeatNow(context: Context) {
    // This is a plain enqueue, not unique work, so each call adds another one-time heartbeat.
    WorkManager.getInstance(context).enqueue(
        OneTimeWorkRequestBuilder<HeartbeatWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(HeartbeatWorkTag)
            .build(),
    )
}

internal fun commandPollNow(context: Context) {
    val request = OneTimeWorkRequestBuilder<CommandPollingWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .addTag(CommandPollWorkTag)
        .build()
    // REPLACE cancels any immediate poll that has not finished and queues this one.
    WorkManager.getInstance(context).enqueueUniqueWork(
        CommandPollNowWorkName,
        ExistingWorkPolicy.REPLACE,
        request,
    )
}

internal fun cancelHeartbeat(context: Context) {
    // Cancels every WorkManager job of the app, not only the heartbeat, before the stored
    // recovery, tracking and outbox state is cleared.
    WorkManager.getInstance(context).cancelAllWork()
    cancelHeartbeatWatchdog(context)
    clearLastHeartbeatSuccess(context)
    ProcessedCommandLedger(context).clear()
    RecoverySecretStore(context).clear()
    RecoveryReplayStore(context).clear()
    LostModeController.clear(context)
    PeriodicTrackingConsent.clear(context)
    TrackingPolicySnapshot.clear(context)
    ReliableOutbox(context).clear()
    WorkManager.getInstance(context).cancelUniqueWork(OutboxFlushWorkName)
}

internal suspend fun executePendingCommands(
    context: Context,
    credentials: DeviceCredentials,
    authorization: String,
) {
    val ledger = ProcessedCommandLedger(context)
    // The ledger is opened once and shared by every command in this batch.
    AuthenticatedPollingTransport.pending(credentials.id, authorization).forEach { command ->
        TelemetryReporter.record(context, "COMMAND_RECEIVED", "COMMAND_WORKER", detail = command.commandType)
        commandExecutionMutex.withLock {
            // Status moves forward one step at a time. A DELIVERED command gets RECEIVED and then
            // RUNNING, a RECEIVED one gets only RUNNING, and a command in any other status gets
            // neither.
            if (command.status == "DELIVERED") {
                ApiProvider.api.acknowledge(
                    credentials.id,
                    command.id,
                    authorization,
                    CommandAck(status = "RECEIVED"),
                )
            }
            if (command.status in setOf("DELIVERED", "RECEIVED")) {
                ApiProvider.api.acknowledge(
                    credentials.id,
                    command.id,
                    authorization,
                    CommandAck(status = "RUNNING"),
                )
            }
            // A recorded outcome is reused so the command is not executed a second time.
            val outcome = ledger.find(command.id)?.also {
                Log.i("LostGuardCommands", "Reusing persisted outcome for ${command.id}")
            } ?: executeCommandWithTimeout(context, credentials, authorization, command.commandType)
                .also { ledger.record(command.id, it) }
            TelemetryReporter.record(
                context,
                if (outcome.success) "COMMAND_COMPLETED" else "COMMAND_FAILED",
                "COMMAND_WORKER",
                severity = if (outcome.success) "INFO" else "ERROR",
                code = outcome.failureCode,
                detail = command.commandType,
            )
            // A success sends its result JSON. A failure sends only the code and message, so the
            // retryable flag is not passed to the server.
            val acknowledgement = if (outcome.success) {
                CommandAck(status = "SUCCESS", resultJson = outcome.resultJson)
            } else {
                CommandAck(
                    status = "FAILED",
                    failureCode = outcome.failureCode,
                    failureMessage = outcome.failureMessage,
                )
            }
            // An exception from this call or any earlier one leaves the loop and skips the
            // remaining commands. The outcome is already in the ledger, so a later poll reuses it
            // and only repeats the acknowledgement.
            ApiProvider.api.acknowledge(credentials.id, command.id, authorization, acknowledgement)
        }
    }
}

/**
 * If the command runs longer than 75 seconds, withTimeoutOrNull cancels it and returns null. That
 * null becomes a retryable COMMAND_TIMEOUT failure.
 */
private suspend fun executeCommandWithTimeout(
    context: Context,
    credentials: DeviceCredentials,
    authorization: String,
    commandType: String,
): DeviceCommandOutcome = withTimeoutOrNull(CommandExecutionTimeoutMillis) {
    DeviceCommandExecutor.execute(context, credentials, authorization, commandType)
} ?: DeviceCommandOutcome(
    success = false,
    failureCode = "COMMAND_TIMEOUT",
    failureMessage = "The device command exceeded its safe execution time.",
    retryable = true,
)

internal suspend fun syncSmsRecoveryConfig(
    context: Context,
    credentials: DeviceCredentials,
    authorization: String,
) {
    val store = RecoverySecretStore(context)
    // Without local consent nothing is fetched and nothing is recorded.
    if (!store.localConsent()) return
    if (ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECEIVE_SMS,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Without RECEIVE_SMS, any provisioned config is removed so incoming SMS cannot be acted
        // on with a stale config.
        store.clearProvisioned()
        TelemetryReporter.record(
            context,
            "SMS_RECOVERY_CONFIG_REJECTED",
            "SMS_RECOVERY",
            "WARNING",
            "RECEIVE_SMS_PERMISSION_REQUIRED",
        )
        return
    }
    // Errors from the config request or from applying it are caught here and never reach the
    // worker.
    runCatching {
        ApiProvider.api.smsRecoveryConfig(credentials.id, authorization)
    }.onSuccess { config ->
        val installed = store.applyRemoteConfig(config)
        TelemetryReporter.record(
            context,
            "SMS_RECOVERY_CONFIG_SYNC",
            "SMS_RECOVERY",
            code = if (installed) "APPLIED" else "NOT_READY",
            detail = "version=${config.version}",
        )
    }.onFailure { error ->
        TelemetryReporter.record(
            context,
            "SMS_RECOVERY_CONFIG_SYNC_FAILED",
            "SMS_RECOVERY",
            "WARNING",
            error::class.java.simpleName.uppercase(Locale.ROOT).take(80),
        )
    }
}
