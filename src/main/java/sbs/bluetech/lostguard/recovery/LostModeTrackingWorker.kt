package sbs.bluetech.lostguard.recovery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sbs.bluetech.lostguard.data.SecureDeviceStore

class LostModeTrackingWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Returning success when Lost Mode is off or nothing is provisioned ends the chain without
     * retries.
     */
    override suspend fun doWork(): Result {
        val appContext = applicationContext
        if (!LostModeController.isActive(appContext)) return Result.success()
        val provisioned = SecureDeviceStore(appContext).read() ?: return Result.success()
        DeviceCommandExecutor.captureLocation(
            context = appContext,
            credentials = provisioned,
            authorization = "Device ${provisioned.token}",
        )
        // Each run queues the next one, so tracking continues until the flag is cleared.
        scheduleLostModeTracking(appContext, immediate = false)
        return Result.success()
    }
}
