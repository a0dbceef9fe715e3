/*
 * Runs the stored device's pending commands through executePendingCommands, surrounding the run
 * with start, completion and failure telemetry. With no stored device it reports success and does
 * nothing. Other HTTP codes and any non-HTTP exception ask WorkManager to retry the work.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Locale
import retrofit2.HttpException
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

class CommandPollingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val device = SecureDeviceStore(applicationContext).read() ?: return Result.success()
        // The token is sent with a "Device " prefix as the authorization value.
        val authorization = "Device ${device.token}"

        val startedAt = System.currentTimeMillis()
        TelemetryReporter.record(applicationContext, "COMMAND_POLL_STARTED", "COMMAND_WORKER")

        return try {
            executePendingCommands(applicationContext, device, authorization)
            // Only successful runs record a duration; failures log no elapsed time.
            val elapsed = System.currentTimeMillis() - startedAt
            TelemetryReporter.record(
                applicationContext,
                "COMMAND_POLL_COMPLETED",
                "COMMAND_WORKER",
                durationMs = elapsed
            )
            Result.success()
        } catch (e: HttpException) {
            TelemetryReporter.record(
                applicationContext,
                "COMMAND_POLL_FAILED",
                "COMMAND_WORKER",
                "ERROR",
                "HTTP_${e.code()}"
            )
            // Client errors are not retried
            if (e.code() in 400..499) Result.failure()
            else Result.retry()
        } catch (e: Exception) {
            TelemetryReporter.record(
                applicationContext,
                "COMMAND_POLL_FAILED",
                "COMMAND_WORKER",
                "ERROR",
                e.javaClass.simpleName.uppercase(Locale.ROOT).take(80)
            )
            Result.retry()
        }
    }
}
