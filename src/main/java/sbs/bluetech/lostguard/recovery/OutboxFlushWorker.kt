/*
 * Sends queued location reports and then any pending telemetry, using the stored device token.
 * Only the location flush decides whether WorkManager retries.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

class OutboxFlushWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val provisioned = SecureDeviceStore(applicationContext).read() ?: return Result.success()
        val authorization = "Device ${provisioned.token}"
        // An exception from the location flush leads to a retry, and telemetry is skipped for this
        // run.
        val outcome = try {
            DeviceCommandExecutor.flushQueuedLocations(applicationContext, provisioned, authorization)
        } catch (_: Exception) {
            return Result.retry()
        }
        // Telemetry errors are swallowed, so they never trigger a retry.
        runCatching { TelemetryReporter.flush(applicationContext, provisioned, authorization) }
        return if (outcome.temporaryFailure) Result.retry() else Result.success()
    }
}
