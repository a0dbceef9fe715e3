package sbs.bluetech.lostguard.recovery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

class HeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no stored device there is nothing to report; returning success avoids pointless
        // retries.
        val device = SecureDeviceStore(applicationContext).read() ?: return Result.success()
        val authorization = "Device ${device.token}"
        val trackingWasEnabled = PeriodicTrackingConsent.isEnabled(applicationContext)

        // The repository saves the policy snapshot, syncs consent and records the success; null
        // means the heartbeat failed, and only that is retried.
        val heartbeat = LostGuardRepository(applicationContext).sendHeartbeatNow()
            ?: return Result.retry()

        // A new server interval is stored and re-applied to the periodic heartbeat.
        val interval = heartbeat.trackingIntervalMinutes
        if (interval != PeriodicTrackingConsent.appliedIntervalMinutes(applicationContext)) {
            PeriodicTrackingConsent.setAppliedIntervalMinutes(applicationContext, interval)
            scheduleHeartbeat(applicationContext, interval)
        }
        val trackingEnabled = PeriodicTrackingConsent.isEnabled(applicationContext)
        if (trackingEnabled && !trackingWasEnabled) {
            TrackingSyncNotification.show(applicationContext)
        }
        // One fix per heartbeat, and only inside the policy's tracking window.
        if (trackingEnabled && TrackingPolicySnapshot.shouldTrackNow(applicationContext)) {
            DeviceCommandExecutor.captureLocation(applicationContext, device, authorization)
        }
        syncSmsRecoveryConfig(applicationContext, device, authorization)

        // Queued fixes and telemetry go out as in OutboxFlushWorker. Fixes left by a failed flush
        // are handed to the outbox flush work, so the heartbeat itself is not repeated.
        val flush = runCatching {
            DeviceCommandExecutor.flushQueuedLocations(applicationContext, device, authorization)
        }.getOrNull()
        runCatching { TelemetryReporter.flush(applicationContext, device, authorization) }
        if (flush?.temporaryFailure != false) scheduleOutboxFlush(applicationContext)
        return Result.success()
    }
}
