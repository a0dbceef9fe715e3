/*
 * Keeps location capture running while Lost Mode is active, using a chain of one-time WorkManager
 * jobs rather than a periodic one. Each run captures a location and then queues the next run five
 * minutes later under the same unique work name. The chain stops once Lost Mode is off or the
 * device has no stored credentials, because those runs end without queuing another.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import sbs.bluetech.lostguard.data.SecureDeviceStore

class LostModeTrackingWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Returning success here without rescheduling is what ends the chain.
        if (!LostModeController.isActive(applicationContext)) return Result.success()
        val provisioned = SecureDeviceStore(applicationContext).read() ?: return Result.success()
        DeviceCommandExecutor.captureLocation(
            context = applicationContext,
            credentials = provisioned,
            authorization = "Device ${provisioned.token}",
        )
        // Re-queues under the same unique name, which gives a roughly five-minute cycle.
        scheduleLostModeTracking(applicationContext, immediate = false)
        return Result.success()
    }
}

fun scheduleLostModeTracking(context: Context, immediate: Boolean) {
    // Passing immediate true skips the active check, so activate can start tracking even without a
    // check. A delayed request is queued only while Lost Mode is active.
    if (!LostModeController.isActive(context) && !immediate) return
    val delay = if (immediate) 0L else 5L
    val request = OneTimeWorkRequestBuilder<LostModeTrackingWorker>()
        .setInitialDelay(delay, TimeUnit.MINUTES)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build(),
        )
        .build()
    // REPLACE keeps at most one pending tracking request, whichever was queued last.
    WorkManager.getInstance(context).enqueueUniqueWork(
        LostModeTrackingWorkName,
        ExistingWorkPolicy.REPLACE,
        request,
    )
}

fun cancelLostModeTracking(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(LostModeTrackingWorkName)
}

private const val LostModeTrackingWorkName: String = "lostguard-lost-mode-tracking"
