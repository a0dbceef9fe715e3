/*
 * Queues telemetry events in ReliableOutbox and later uploads them as one batch. record only
 * writes to the outbox, while flush reads every pending event, posts them tagged with this build's
 * version name, and then deletes exactly the ids it read.
 */
package sbs.bluetech.lostguard.data

import android.content.Context
import sbs.bluetech.lostguard.BuildConfig

/** Fire-and-forget recording and opportunistic flushing of events. */
object TelemetryReporter {
    fun record(
        context: Context,
        eventType: String,
        component: String,
        severity: String = "INFO",
        code: String? = null,
        durationMs: Long? = null,
        detail: String? = null,
    ) {
        // runCatching swallows any exception from opening or writing the outbox, so recording
        // never throws into the caller.
        runCatching {
            ReliableOutbox(context).enqueueTelemetry(
                eventType, severity, component, code, durationMs, detail,
            )
        }
    }

    /**
     * Returns how many events were sent, or 0 without any API call when nothing is pending; an
     * exception from the request propagates before anything is removed.
     */
    suspend fun flush(
        context: Context,
        credentials: DeviceCredentials,
        authorization: String,
    ): Int {
        val outbox = ReliableOutbox(context)
        val pending = outbox.pendingTelemetry()
        if (pending.isEmpty()) return 0
        ApiProvider.api.reportTelemetry(
            credentials.id, authorization,
            TelemetryBatchBody(
                pending.map {
                    // A null detail sends empty metadata.
                    TelemetryEventBody(
                        eventId = it.id,
                        eventType = it.eventType,
                        severity = it.severity,
                        component = it.component,
                        code = it.code,
                        appVersion = BuildConfig.VERSION_NAME,
                        occurredAt = it.occurredAt,
                        durationMs = it.durationMs,
                        metadata = it.detail?.let { detail -> mapOf("detail" to detail) }
                            .orEmpty(),
                    )
                },
            ),
        )
        // Deleting only the ids read before the request leaves events recorded meanwhile queued
        // for the next flush.
        outbox.removeTelemetry(pending.map { it.id })
        return pending.size
    }
}
