/*
 * Persists outgoing location fixes and telemetry events in a local SQLite database so they outlast
 * process restarts until sent, trimmed or cleared. Producers call enqueueLocation or
 * enqueueTelemetry, and each inserts a row and then trims its table to a cap by dropping the
 * oldest rows. A sender reads batches with pendingLocations or pendingTelemetry. It reports each
 * location back through markLocationUploaded, which deletes the row, or markLocationFailed, which
 * reschedules or parks it, and it removes sent telemetry by id with removeTelemetry. Locations
 * carry a status and a next_attempt_at time for retries, while telemetry rows have neither, and
 * most public methods are @Synchronized on the instance.
 */
package sbs.bluetech.lostguard.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID

class ReliableOutbox(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DatabaseName,
    null,
    DatabaseVersion
) {
    /**
     * Creates both tables on first open; ids are random UUID strings from the enqueue methods, and
     * created_at holds epoch milliseconds used for ordering and trimming.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE location_outbox (
                id TEXT PRIMARY KEY,
                captured_at TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                accuracy_meters REAL NOT NULL,
                source TEXT NOT NULL,
                status TEXT NOT NULL,
                attempt_count INTEGER NOT NULL,
                next_attempt_at INTEGER NOT NULL,
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE telemetry_outbox (
                id TEXT PRIMARY KEY,
                event_type TEXT NOT NULL,
                severity TEXT NOT NULL,
                component TEXT NOT NULL,
                code TEXT,
                occurred_at TEXT NOT NULL,
                duration_ms INTEGER,
                detail TEXT,
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun enqueueLocation(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        capturedAt: String,
        source: String
    ): String {
        // The id is returned so the caller can later mark this exact row as uploaded or failed.
        val id = UUID.randomUUID().toString()
        writableDatabase.insertOrThrow(
            "location_outbox",
            null,
            ContentValues().apply {
                put("id", id)
                put("captured_at", capturedAt)
                put("latitude", latitude)
                put("longitude", longitude)
                put("accuracy_meters", accuracyMeters)
                put("source", source.take(30))
                // A new row starts PENDING with next_attempt_at 0, which is below any current
                // time, so the next pendingLocations call returns it.
                put("status", "PENDING")
                put("attempt_count", 0)
                put("next_attempt_at", 0)
                put("created_at", System.currentTimeMillis())
            }
        )
        // Trimming after the insert keeps at most MaxLocations rows; when the table is over the
        // cap, the oldest rows go regardless of status, including ones awaiting retry or marked
        // FAILED.
        trim("location_outbox", MaxLocations)
        return id
    }

    @Synchronized
    fun pendingLocations(limit: Int = 25): List<QueuedLocation> {
        val locations = mutableListOf<QueuedLocation>()
        // Only PENDING rows whose retry time has arrived are returned, oldest first; the limit is
        // clamped to 1..100, so a limit of 0 yields one row and 500 yields 100.
        readableDatabase.query(
            "location_outbox",
            null,
            "status = ? AND next_attempt_at <= ?",
            arrayOf("PENDING", System.currentTimeMillis().toString()),
            null,
            null,
            "created_at ASC",
            limit.coerceIn(1, 100).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                locations += QueuedLocation(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    capturedAt = cursor.getString(cursor.getColumnIndexOrThrow("captured_at")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracyMeters = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_meters")),
                    source = cursor.getString(cursor.getColumnIndexOrThrow("source")),
                    attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count"))
                )
            }
        }
        return locations
    }

    fun locationCount(): Int = count("location_outbox")

    fun telemetryCount(): Int = count("telemetry_outbox")

    @Synchronized
    fun markLocationUploaded(id: String) {
        // Success removes the row outright, so it drops out of both pendingLocations and
        // locationCount.
        writableDatabase.delete("location_outbox", "id = ?", arrayOf(id))
    }

    @Synchronized
    fun markLocationFailed(id: String, attempt: Int, temporary: Boolean) {
        // A temporary failure keeps the row PENDING and moves next_attempt_at ahead by the
        // RetryPolicy delay, so attempt 2 waits 120 s; a permanent failure sets FAILED and
        // Long.MAX_VALUE, so the row is never selected again but still counts toward the cap.
        writableDatabase.update(
            "location_outbox",
            ContentValues().apply {
                put("status", if (temporary) "PENDING" else "FAILED")
                put("attempt_count", attempt)
                put("next_attempt_at", if (temporary) System.currentTimeMillis() + RetryPolicy.delaySeconds(attempt) * 1_000 else Long.MAX_VALUE)
            },
            "id = ?",
            arrayOf(id)
        )
    }

    @Synchronized
    fun enqueueTelemetry(
        eventType: String,
        severity: String = "INFO",
        component: String,
        code: String? = null,
        durationMs: Long? = null,
        detail: String? = null
    ) {
        writableDatabase.insertOrThrow(
            "telemetry_outbox",
            null,
            ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                // Text fields are cut to fixed lengths, optional ones stay NULL when not supplied,
                // and occurred_at is an ISO-8601 UTC instant string.
                put("event_type", eventType.take(60))
                put("severity", severity.take(12))
                put("component", component.take(60))
                put("code", code?.take(80))
                put("occurred_at", Instant.now().toString())
                put("duration_ms", durationMs)
                put("detail", detail?.take(300))
                put("created_at", System.currentTimeMillis())
            }
        )
        trim("telemetry_outbox", MaxTelemetry)
    }

    @Synchronized
    fun pendingTelemetry(limit: Int = 50): List<QueuedTelemetry> {
        val events = mutableListOf<QueuedTelemetry>()
        // Telemetry has no status or schedule, so every stored event is eligible, oldest first,
        // with the limit clamped to 1..50.
        readableDatabase.query(
            "telemetry_outbox",
            null,
            null,
            null,
            null,
            null,
            "created_at ASC",
            limit.coerceIn(1, 50).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events += QueuedTelemetry(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    eventType = cursor.getString(cursor.getColumnIndexOrThrow("event_type")),
                    severity = cursor.getString(cursor.getColumnIndexOrThrow("severity")),
                    component = cursor.getString(cursor.getColumnIndexOrThrow("component")),
                    code = cursor.getString(cursor.getColumnIndexOrThrow("code")),
                    occurredAt = cursor.getString(cursor.getColumnIndexOrThrow("occurred_at")),
                    durationMs = if (cursor.isNull(cursor.getColumnIndexOrThrow("duration_ms"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms")),
                    detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"))
                )
            }
        }
        return events
    }

    @Synchronized
    fun removeTelemetry(ids: List<String>) {
        val db = writableDatabase
        // All deletes run in one transaction, so either every listed id is removed or, if a delete
        // throws, none are; ids not in the table delete nothing.
        db.beginTransaction()
        try {
            ids.forEach { db.delete("telemetry_outbox", "id = ?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun clear() {
        writableDatabase.delete("location_outbox", null, null)
        writableDatabase.delete("telemetry_outbox", null, null)
    }

    /**
     * Deletes the oldest rows beyond maximum: with 503 rows and a cap of 500 the subquery limit is
     * 3, and at or below the cap MAX(0, …) makes it 0 so nothing is removed.
     */
    private fun trim(table: String, maximum: Int) {
        writableDatabase.execSQL(
            "DELETE FROM $table WHERE id IN (SELECT id FROM $table ORDER BY created_at ASC LIMIT MAX(0, (SELECT COUNT(*) FROM $table) - $maximum))"
        )
    }

    /**
     * Reads the single COUNT(*) row, falling back to 0 if no row comes back.
     */
    private fun count(table: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * Each cap applies per table and is enforced by trim on every insert.
     */
    private companion object {
        const val DatabaseName = "lostguard_reliable_outbox.db"
        const val DatabaseVersion = 1
        const val MaxLocations = 500
        const val MaxTelemetry = 500
    }
}
