/*
 * Carries out remote commands received as a type string and reports each one as a
 * DeviceCommandOutcome: either a success carrying a JSON string, or a failure with a code, a
 * message and a retry flag. execute hands each command to its own handler. The location path
 * captures a fix, stores it in ReliableOutbox and only then tries to upload all pending queued
 * locations, so a capture is saved before any network call. syncNow sends a heartbeat, applies the
 * tracking settings it returns, and then reuses the same queue flush plus a telemetry flush.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Tasks

import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import retrofit2.HttpException

import sbs.bluetech.lostguard.data.ApiProvider
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.LocationBody
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.data.RetryPolicy
import sbs.bluetech.lostguard.data.TelemetryReporter
import sbs.bluetech.lostguard.security.DeviceAdminController
import sbs.bluetech.lostguard.security.DeviceAdminLockResult

/**
 * Stateless singleton: every call builds its own ReliableOutbox, location client or controller
 * from the passed Context, so handlers share data only through those stores.
 */
object DeviceCommandExecutor {
    /**
     * 10 × 60 × 1000 = 600,000 ms, so a cached fix 9 minutes old can be reused, but one 11 minutes
     * old forces a fresh request.
     */
    private const val LocationFreshnessMillis = 10 * 60 * 1000L

    /**
     * Unknown types map to a non-retryable NOT_IMPLEMENTED_ON_DEVICE failure. GET_LOCATION is the
     * only caller here that passes emergency = true, which changes the retry delay chosen by
     * LocationAccuracyPolicy. The three lost-mode types go through lostModeTarget, and
     * checkNotNull throws IllegalStateException if it returns null.
     */
    suspend fun execute(
        context: Context,
        credentials: DeviceCredentials,
        authorization: String,
        commandType: String
    ): DeviceCommandOutcome = when (commandType) {
        "GET_LOCATION" -> captureLocation(context, credentials, authorization, emergency = true)
        "GET_STATUS" -> status(context)
        "RING" -> ring(context)
        "LOCK_DEVICE" -> lockDevice(context)
        "PING" -> success("""{"online":true,"at":"${Instant.now()}"}""")
        "SYNC_NOW" -> syncNow(context, credentials, authorization)
        "LOST_MODE", "LOST_MODE_ON", "LOST_MODE_OFF" -> LostModeController.apply(
            context,
            checkNotNull(lostModeTarget(commandType))
        )
        else -> failure(
            code = "NOT_IMPLEMENTED_ON_DEVICE",
            message = "This command is not available in the current app version."
        )
    }

    /**
     * The fix is enqueued before the upload attempt, so a network failure leaves it in the outbox.
     * Any exception thrown after capture is recorded as telemetry and turned into a non-retryable
     * LOCATION_UNAVAILABLE.
     */
    internal suspend fun captureLocation(
        context: Context,
        credentials: DeviceCredentials,
        authorization: String,
        emergency: Boolean = false
    ): DeviceCommandOutcome {
        // When the snapshot lacks a fix and gives no code or message, the defaults below stand in,
        // so the caller always receives a failure code.
        val snapshotOutcome = captureLocationSnapshot(context, emergency)
        val snapshot = snapshotOutcome.snapshot ?: return failure(
            code = snapshotOutcome.failureCode ?: "LOCATION_UNAVAILABLE",
            message = snapshotOutcome.failureMessage ?: "Android returned no location fix."
        )
        return runCatching {
            val outbox = ReliableOutbox(context)
            val id = outbox.enqueueLocation(
                latitude = snapshot.latitude,
                longitude = snapshot.longitude,
                accuracyMeters = snapshot.accuracyMeters,
                capturedAt = snapshot.capturedAt.toString(),
                source = "FUSED"
            )
            // Called before the immediate flush, so the queued fix has been handed to
            // scheduleOutboxFlush even if this flush stops early.
            scheduleOutboxFlush(context)
            // This flush covers every pending location, not just the new one, so earlier queued
            // fixes may upload in the same call.
            val outcome = flushQueuedLocations(context, credentials, authorization)
            // Only a temporary stop makes this retryable. If the flush finished but skipped
            // entries after permanent rejections, the result still reports reported = true with
            // this fix's queue id.
            if (outcome.temporaryFailure) {
                failure(
                    code = "LOCATION_UPLOAD_DEFERRED",
                    message = "Location is safely queued and will be retried.",
                    retryable = true
                )
            } else success("""{"reported":true,"queue_id":"$id","accuracy_meters":${snapshot.accuracyMeters},"captured_at":"${snapshot.capturedAt}"}""")
        }.getOrElse { error ->
            TelemetryReporter.record(
                context = context,
                eventType = "LOCATION_REQUEST_FAILED",
                component = "LOCATION",
                severity = "ERROR",
                detail = error.javaClass.simpleName.uppercase().take(80)
            )
            failure("LOCATION_UNAVAILABLE", "Location could not be captured on this device.")
        }
    }

    /**
     * Returns either a snapshot or a failure code and message; failures never throw to the caller.
     * Telemetry is recorded only for exceptions, not for permission or no-fix outcomes.
     */
    internal suspend fun captureLocationSnapshot(
        context: Context,
        emergency: Boolean = false
    ): LocationSnapshotOutcome {
        if (!hasLocationPermission(context)) {
            return LocationSnapshotOutcome(
                failureCode = "LOCATION_PERMISSION_DENIED",
                failureMessage = "Location permission is not granted."
            )
        }
        return runCatching {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // Tasks.await blocks, so it runs on the IO dispatcher rather than the caller's thread.
            val cached = withIo { Tasks.await(client.lastLocation) }
            // A cached fix is used only when it is recent and accurate enough.
            var fix = cached?.takeIf {
                System.currentTimeMillis() - it.time <= LocationFreshnessMillis &&
                    !LocationAccuracyPolicy.needsRetry(it)
            }
            if (fix == null) {
                // A fresh request requires background location. Without it the method returns
                // here, even when a stale cached fix exists that the fallback below could have
                // used.
                if (!hasBackgroundLocationPermission(context)) {
                    return LocationSnapshotOutcome(
                        failureCode = "BACKGROUND_LOCATION_REQUIRED",
                        failureMessage = "Allow all-the-time location for emergency recovery."
                    )
                }
                fix = requestHighAccuracyFix(client)
                // At most one retry: after the delay a second request is made, and betterFix picks
                // between the two. A null first result skips the retry.
                if (fix?.let { LocationAccuracyPolicy.needsRetry(it) } == true) {
                    delay(LocationAccuracyPolicy.delayMillis(emergency))
                    fix = LocationAccuracyPolicy.betterFix(fix, requestHighAccuracyFix(client))
                }
            }
            // Falls back to the stale or inaccurate cached fix when fresh requests give nothing.
            // For example, a 15-minute-old cached fix with a null fresh result is still reported.
            val resolvedFix = fix ?: cached ?: return@runCatching LocationSnapshotOutcome(
                failureCode = "LOCATION_UNAVAILABLE",
                failureMessage = "Android returned no location fix."
            )
            // Ages are clamped to 0 when the fix time is ahead of the device clock; a fix 90,500
            // ms old gives ageSeconds 90.
            LocationSnapshotOutcome(CapturedLocationSnapshot(
                latitude = resolvedFix.latitude,
                longitude = resolvedFix.longitude,
                accuracyMeters = resolvedFix.accuracy.coerceAtLeast(0f),
                capturedAt = Instant.ofEpochMilli(resolvedFix.time),
                ageSeconds = ((System.currentTimeMillis() - resolvedFix.time) / 1_000L)
                    .coerceAtLeast(0L)
            ))
        }.getOrElse { error ->
            TelemetryReporter.record(
                context = context,
                eventType = "LOCATION_REQUEST_FAILED",
                component = "LOCATION",
                severity = "ERROR",
                detail = error.javaClass.simpleName.uppercase().take(80)
            )
            LocationSnapshotOutcome(
                failureCode = "LOCATION_UNAVAILABLE",
                failureMessage = "Location could not be captured on this device."
            )
        }
    }

    /**
     * Maps each DeviceAdminLockResult to an outcome; a Failed result passes its own reason through
     * as the message. All lock failures are non-retryable.
     */
    private fun lockDevice(context: Context): DeviceCommandOutcome {
        val controller = DeviceAdminController(context)
        return when (
            val result = controller.lockDevice(reason = "authenticated_server_command")
        ) {
            DeviceAdminLockResult.Locked -> success(
                """{"locked":true,"policy":"force-lock"}"""
            )
            DeviceAdminLockResult.Inactive -> failure(
                code = "DEVICE_ADMIN_INACTIVE",
                message = "Activate Device Admin before using remote lock."
            )
            DeviceAdminLockResult.CapabilityUnavailable -> failure(
                code = "DEVICE_ADMIN_UNAVAILABLE",
                message = "Device Admin force-lock is unavailable."
            )
            is DeviceAdminLockResult.Failed -> failure(
                code = "DEVICE_LOCK_FAILED",
                message = result.reason
            )
        }
    }

    /**
     * Tasks.await with a 20-second limit throws TimeoutException when no fix arrives.
     * captureLocationSnapshot catches it and reports LOCATION_UNAVAILABLE.
     */
    private suspend fun requestHighAccuracyFix(
        client: FusedLocationProviderClient
    ): Location? {
        val cancellation = CancellationTokenSource()
        return try {
            withIo {
                Tasks.await(
                    client.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cancellation.token
                    ),
                    20,
                    TimeUnit.SECONDS
                )
            }
        } finally {
            // Cancels the pending platform request on timeout or coroutine cancellation; after a
            // normal return the cancel has no effect on the result.
            cancellation.cancel()
        }
    }

    /**
     * Walks pending locations in the order the outbox returns them. Example: with three pending,
     * if the second gets a temporary HTTP error, the result is (1, true) and the third is not
     * tried this round.
     */
    internal suspend fun flushQueuedLocations(
        context: Context,
        credentials: DeviceCredentials,
        authorization: String
    ): QueueFlushOutcome {
        val outbox = ReliableOutbox(context)
        var uploaded = 0
        outbox.pendingLocations().forEach { queued ->
            try {
                // The queue id is sent as the idempotency key, and the same id is used to mark the
                // entry uploaded or failed.
                ApiProvider.api.reportLocation(
                    deviceId = credentials.id,
                    authorization = authorization,
                    body = LocationBody(
                        idempotencyKey = queued.id,
                        latitude = queued.latitude,
                        longitude = queued.longitude,
                        accuracyMeters = queued.accuracyMeters,
                        source = queued.source,
                        capturedAt = queued.capturedAt
                    )
                )
                outbox.markLocationUploaded(queued.id)
                uploaded += 1
            } catch (error: HttpException) {
                // Permanent rejections are skipped; a temporary one stops the flush.
                val retryable = RetryPolicy.isTemporary(error.code())
                // The attempt count is incremented from the queued value, whether or not the entry
                // stays retryable.
                outbox.markLocationFailed(queued.id, queued.attemptCount + 1, retryable)
                if (retryable) return QueueFlushOutcome(uploaded, true)
            } catch (error: Exception) {
                // Any non-HTTP exception, such as a network error, is treated as temporary and
                // stops the flush.
                outbox.markLocationFailed(queued.id, queued.attemptCount + 1, true)
                return QueueFlushOutcome(uploaded, true)
            }
        }
        // Reached only when no temporary failure occurred; permanent rejections may still have
        // been skipped.
        return QueueFlushOutcome(uploaded, false)
    }

    private suspend fun syncNow(
        context: Context,
        credentials: DeviceCredentials,
        authorization: String
    ): DeviceCommandOutcome {
        // A failed heartbeat returns before any policy, consent or flush step runs, so local
        // settings stay as they were.
        val heartbeat = runCatching {
            ApiProvider.api.heartbeat(credentials.id, authorization, heartbeatBody(context))
        }.getOrElse {
            return failure(
                code = "HEARTBEAT_DEFERRED",
                message = "The phone could not reach the server; queued data remains safe for retry.",
                retryable = true
            )
        }
        // The snapshot is saved before consent is synced, and trackingEnabled reports what
        // syncFromServer returns rather than the raw server flag.
        TrackingPolicySnapshot.save(context, heartbeat)
        val trackingEnabled = PeriodicTrackingConsent.syncFromServer(
            context,
            heartbeat.periodicTrackingEnabled
        )
        recordHeartbeatSuccess(context)
        val flush = flushQueuedLocations(context, credentials, authorization)
        // A telemetry flush error counts as 0 uploaded and never changes the outcome; only the
        // location flush decides SYNC_DEFERRED.
        val telemetryUploaded = runCatching {
            TelemetryReporter.flush(context, credentials, authorization)
        }.getOrDefault(0)
        return if (flush.temporaryFailure) {
            failure("SYNC_DEFERRED", "Queued data remains pending for retry.", retryable = true)
        } else {
            success("""{"synced":true,"heartbeat":true,"tracking_enabled":$trackingEnabled,"locations":${flush.uploaded},"telemetry":$telemetryUploaded}""")
        }
    }

    /**
     * Reads only local state, with no network call. The JSON is built by string interpolation,
     * with booleans and counts inserted as literals.
     */
    internal fun status(context: Context): DeviceCommandOutcome {
        val outbox = ReliableOutbox(context)
        // A missing BatteryManager or a capacity outside 0..100 is reported as JSON null.
        val battery = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        val background = hasBackgroundLocationPermission(context)
        val location = hasLocationPermission(context)
        // A null PowerManager counts as not exempt.
        val batteryExemption = context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
        return success(
            """{"battery_percent":${battery ?: "null"},"location_permission":$location,"background_location":$background,"battery_optimization_exempt":$batteryExemption,"queued_locations":${outbox.locationCount()},"queued_telemetry":${outbox.telemetryCount()}}"""
        )
    }

    /**
     * Success means the worker was queued, not that the ringtone played. The reported 60 seconds
     * is a fixed literal here.
     */
    internal suspend fun ring(context: Context): DeviceCommandOutcome {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return failure(
                code = "NOTIFICATION_PERMISSION_REQUIRED",
                message = "Notification permission is required for a visible recovery ring."
            )
        }
        // Checked up front so a missing ringtone fails immediately instead of inside the worker.
        if (RecoveryRingtone.effectiveUri(context) == null) {
            return failure("RINGTONE_UNAVAILABLE", "No system ringtone is available.")
        }
        return runCatching {
            // The request runs as expedited work, or as normal work when the expedited quota is
            // used up.
            val request = OneTimeWorkRequest.Builder(RecoveryRingWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(RecoveryRingWorker.WorkTag)
                .build()
            // REPLACE under one unique name means a repeated RING replaces any pending or running
            // ring work instead of stacking a second one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    RecoveryRingWorker.WorkName,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            success("""{"rang_for_seconds":60,"visible_notification":true,"phone_ringtone":true,"maximum_volume":true,"background_worker":true}""")
        }.getOrElse {
            failure("RING_FAILED", "Android could not queue the recovery ringtone worker.")
        }
    }

    /**
     * Either fine or coarse permission counts, so a coarse-only grant still passes and accuracy is
     * left to the later checks.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below Android 10 (Q) there is no separate background permission, so those versions always
     * pass.
     */
    private fun hasBackgroundLocationPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    private suspend fun <T> withIo(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun success(json: String) = DeviceCommandOutcome(true, json)

    /**
     * Failures default to non-retryable; only deferred upload and sync paths pass true.
     */
    private fun failure(
        code: String,
        message: String?,
        retryable: Boolean = false
    ) = DeviceCommandOutcome(false, failureCode = code, failureMessage = message, retryable = retryable)

    /**
     * uploaded counts the entries accepted in this pass; temporaryFailure is true when the pass
     * stopped early and pending entries remain.
     */
    data class QueueFlushOutcome(
        val uploaded: Int,
        val temporaryFailure: Boolean
    )
}
