/*
 * Queues a captured location in the outbox and schedules a flush before any upload is tried. It
 * then attempts an immediate internet upload and reports whether that worked or the caller must
 * fall back to SMS. Because the entry is stored first, it stays queued for the scheduled flush if
 * the upload fails. Internet delivery is reported only when credentials exist and the queued id is
 * no longer pending afterwards.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import java.util.concurrent.CancellationException
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.data.SecureDeviceStore

object LocationDeliveryCoordinator {
    suspend fun deliver(
        context: Context,
        snapshot: CapturedLocationSnapshot,
        source: String = "SMS_EMERGENCY"
    ): LocationDeliveryResult {
        val outbox = ReliableOutbox(context)
        // The returned id ties this snapshot to its outbox entry and is checked against the
        // pending list after the flush.
        val queueId = outbox.enqueueLocation(
            snapshot.latitude,
            snapshot.longitude,
            snapshot.accuracyMeters,
            snapshot.capturedAt.toString(),
            source
        )
        scheduleOutboxFlush(context)

        val credentials = SecureDeviceStore(context).read()
        // With no stored credentials no upload is attempted and the result is always SMS fallback.
        val method = if (credentials != null && tryInternet(context, credentials, queueId)) {
            LocationDeliveryMethod.INTERNET_DELIVERED
        } else {
            LocationDeliveryMethod.SMS_FALLBACK
        }

        return LocationDeliveryResult(
            queueId = queueId,
            method = method,
            snapshot = snapshot
        )
    }

    // Succeeds only when the flush uploaded something without a temporary failure
    // and the queued entry is no longer pending; any error but cancellation counts as not delivered.
    private suspend fun tryInternet(
        context: Context,
        credentials: DeviceCredentials,
        queueId: String
    ): Boolean = runCatching {
        val outcome = DeviceCommandExecutor.flushQueuedLocations(
            context,
            credentials,
            "Device ${credentials.token}"
        )
        outcome.uploaded > 0 && !outcome.temporaryFailure && outboxHasNoPending(context, queueId)
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)

    private fun outboxHasNoPending(context: Context, queueId: String): Boolean {
        val outbox = ReliableOutbox(context)
        return outbox.pendingLocations().none { it.id == queueId }
    }
}
