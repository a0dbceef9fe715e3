/*
 * Tests the app's local stores on Robolectric, building each store directly from the application
 * context. They cover the outbox's size cap, ordering and retry delay, the processed-command
 * ledger, and the tracking policy saved from a heartbeat. They also cover the encrypted credential
 * store, the SMS recovery config and secret, and the SMS rate limiter and replay store. Several
 * tests build a new store instance for each call, which shows that values persist across instances
 * and not just in one object.
 */
package sbs.bluetech.lostguard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.HeartbeatResponse
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.SmsRecoveryConfig
import sbs.bluetech.lostguard.data.TrackingWorkWindow
import sbs.bluetech.lostguard.recovery.DeviceCommandOutcome
import sbs.bluetech.lostguard.recovery.PeriodicTrackingConsent
import sbs.bluetech.lostguard.recovery.PlanSnapshot
import sbs.bluetech.lostguard.recovery.ProcessedCommandLedger
import sbs.bluetech.lostguard.recovery.RecoveryReplayStore
import sbs.bluetech.lostguard.recovery.RecoverySecretStore
import sbs.bluetech.lostguard.recovery.RecoverySmsRateLimiter
import sbs.bluetech.lostguard.recovery.TrackingPolicySnapshot
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @get:Rule val host = AndroidHost.rule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Without this sleep, rows written in the same millisecond would tie, and the ordering checks
     * below could fail.
     */
    private fun tick() = Thread.sleep(1) // the app's rows are ordered by wall-clock milliseconds

    @Test
    fun outboxKeepsTheNewest500OldestFirstAndRetriesOnlyTemporaryFailures() {
        val outbox = ReliableOutbox(context)
        // 501 pairs are enqueued (0..500), so the 500-row cap must drop exactly the first pair.
        // ids holds the location row ids returned by enqueueLocation.
        val ids = (0..500).map {
            tick()
            outbox.enqueueTelemetry("EVENT_$it", component = "TEST")
            outbox.enqueueLocation(35.7, 51.4, 12f, "2024-01-01T00:00:00Z", "FUSED")
        }
        assertEquals(500, outbox.locationCount())
        assertEquals(500, outbox.telemetryCount())
        val pending = outbox.pendingLocations(100)
        // Oldest first: with row 0 dropped, the first 100 pending rows are ids[1] through
        // ids[100], which is subList(1, 101).
        assertEquals(ids.subList(1, 101), pending.map { it.id })
        assertEquals("EVENT_1", outbox.pendingTelemetry(1).single().eventType)
        // Removing the 50 oldest telemetry rows leaves 500 - 50 = 450.
        outbox.removeTelemetry(outbox.pendingTelemetry(50).map { it.id })
        assertEquals(450, outbox.telemetryCount())

        // A temporary failure delays its row, and a permanent failure keeps its row but stops
        // returning it. Only the uploaded row is deleted, so the count falls from 500 to 499.
        outbox.markLocationFailed(pending[0].id, attempt = 2, temporary = true)
        outbox.markLocationFailed(pending[1].id, attempt = 1, temporary = false)
        outbox.markLocationUploaded(pending[2].id)
        assertEquals(499, outbox.locationCount())
        // Both failed rows are skipped for now, so the oldest row still pending is pending[3].
        assertEquals(pending[3].id, outbox.pendingLocations(1).single().id)
        // Two minutes, attempt 2's backoff, pass for the queued rows.
        outbox.writableDatabase.execSQL("UPDATE location_outbox SET next_attempt_at = next_attempt_at - 120000")
        assertEquals(pending[0].id to 2, outbox.pendingLocations(1).single().let { it.id to it.attemptCount })
        assertFalse(outbox.pendingLocations(100).any { it.id == pending[1].id })
    }

    @Test
    fun ledgerReusesRecordedOutcomesAndKeepsTheNewest100() {
        val failed = DeviceCommandOutcome(false, failureCode = "NOT_IMPLEMENTED_ON_DEVICE", failureMessage = "نامشخص")
        ProcessedCommandLedger(context).record("cmd-0", failed)
        // A fresh ledger finds the recorded outcome, failure code and message included, so records
        // persist across instances.
        assertEquals(failed, ProcessedCommandLedger(context).find("cmd-0"))
        assertNull(ProcessedCommandLedger(context).find("cmd-x"))
        (1..100).forEach {
            tick()
            ProcessedCommandLedger(context).record("cmd-$it", DeviceCommandOutcome(true, """{"n":$it}"""))
        }
        // Adding 100 more records pushes out the oldest one, cmd-0, while cmd-1 survives with its
        // result JSON.
        assertNull(ProcessedCommandLedger(context).find("cmd-0"))
        assertEquals(DeviceCommandOutcome(true, """{"n":1}"""), ProcessedCommandLedger(context).find("cmd-1"))
    }

    @Test
    fun trackingFollowsTheLastHeartbeatAndKeepsALocalOptOut() {
        val monday = Instant.parse("2024-01-01T00:00:00Z")
        fun mondayAt(hours: Long) = monday.plus(Duration.ofHours(hours))
        // Before any heartbeat is saved, tracking is off and the plan is the FREE default.
        assertFalse(TrackingPolicySnapshot.shouldTrackNow(context, mondayAt(10)))
        assertEquals(PlanSnapshot("FREE", "Free", "PERSONAL", 30, 15, 1, null, 0), TrackingPolicySnapshot.currentPlan(context))

        // An unknown zone falls back to UTC; the malformed Tuesday window is skipped.
        TrackingPolicySnapshot.save(
            context,
            HeartbeatResponse(
                "2024-01-01T00:00:00Z", false, periodicTrackingEnabled = true, timezone = "Nowhere/City",
                workWindows = listOf(TrackingWorkWindow(0, "09:00", "17:00"), TrackingWorkWindow(1, "9am", "17:00")),
                currentPlanCode = "ORG_MAX", currentPlanName = "Org Max", currentPlanScope = "BUSINESS", currentPlanMaxDevices = 50,
            ),
        )
        // Read in UTC, mondayAt(7) is 07:00, before the day-0 window that starts at 09:00;
        // mondayAt(10) falls inside that window.
        assertFalse(TrackingPolicySnapshot.shouldTrackNow(context, mondayAt(7)))
        assertTrue(TrackingPolicySnapshot.shouldTrackNow(context, mondayAt(10)))
        // mondayAt(34) is 10:00 on the next day, whose only window was malformed and skipped, so
        // there is no tracking then.
        assertFalse(TrackingPolicySnapshot.shouldTrackNow(context, mondayAt(34)))
        // 18:00 is after the window's 17:00 end.
        assertFalse(TrackingPolicySnapshot.isOrganizationWorkWindow(context, mondayAt(18)))
        val plan = TrackingPolicySnapshot.currentPlan(context)
        assertEquals(listOf("ORG_MAX", "Org Max", "BUSINESS", "50"), listOf(plan.code, plan.name, plan.scope, "${plan.maxDevices}"))
        assertTrue(plan.receivedAtMillis > 0)

        // syncFromServer returns whether tracking ends up enabled. A server "off" with no local
        // decision records no decision. The first server "on" enables tracking, a later server
        // "off" disables it, and after that a server "on" no longer re-enables it.
        assertFalse(PeriodicTrackingConsent.syncFromServer(context, false))
        assertFalse(PeriodicTrackingConsent.hasDecision(context))
        assertTrue(PeriodicTrackingConsent.syncFromServer(context, true))
        assertFalse(PeriodicTrackingConsent.syncFromServer(context, false))
        assertFalse(PeriodicTrackingConsent.isEnabled(context))
        assertFalse(PeriodicTrackingConsent.syncFromServer(context, true))
    }

    @Test
    fun secureDeviceStoreRoundTripsAndWipesUnreadableData() {
        // The store's backing preferences, read directly to see what is actually written.
        val preferences = context.getSharedPreferences("lostguard_device_credentials", Context.MODE_PRIVATE)
        assertNull(SecureDeviceStore(context).read())
        SecureDeviceStore(context).save(DeviceCredentials("device-1", "device-token"))
        assertEquals(DeviceCredentials("device-1", "device-token"), SecureDeviceStore(context).read())
        val full = DeviceCredentials("device-1", "device-token", "access", "refresh")
        SecureDeviceStore(context).save(full)
        assertEquals(full, SecureDeviceStore(context).read())
        // No stored value contains the device token in plain text.
        assertFalse(preferences.all.values.any { "device-token" in it.toString() })

        // A ciphertext value that does not decrypt makes read() return null, and the whole file is
        // cleared.
        preferences.edit().putString("credential_ciphertext", "AAAAAAAAAAAAAAAAAAAAAA==").commit()
        assertNull(SecureDeviceStore(context).read())
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun smsRecoveryConfigNeedsLocalConsentAndAUsableSecret() {
        val store = RecoverySecretStore(context)
        val secret = "0123456789abcdef0123"
        val config = SmsRecoveryConfig(true, secret, listOf("0912 345 6789", "+98 912 345 6789", "12"), listOf("+1 555 0100"))
        // Without local consent, even a valid enabled config is rejected and recovery stays off.
        assertFalse(store.applyRemoteConfig(config))
        assertFalse(store.isEnabled())

        store.setLocalConsent(true)
        assertTrue(store.applyRemoteConfig(config))
        assertTrue(store.isEnabled())
        assertArrayEquals(secret.toByteArray(), RecoverySecretStore(context).readSecret())
        // Spaces are removed from each number and "12" is dropped. Two spellings of the same phone
        // number stay as separate entries.
        assertEquals(setOf("09123456789", "+989123456789"), store.allowedSenders())
        assertEquals(setOf("+15550100"), store.safeRecipients())
        // An update with an empty sender list keeps the senders already stored.
        assertTrue(store.applyRemoteConfig(config.copy(allowedSenders = emptyList())))
        assertEquals(setOf("09123456789", "+989123456789"), store.allowedSenders())

        // A short secret rejects the config and clears the secret, the senders and the enabled
        // state, but local consent is kept.
        assertFalse(store.applyRemoteConfig(config.copy(secret = "too-short")))
        assertFalse(store.isEnabled())
        assertNull(store.readSecret())
        assertTrue(store.allowedSenders().isEmpty())
        assertTrue(store.localConsent())
    }

    @Test
    fun smsTriggersAreRateLimitedAndEachNonceIsAcceptedOnce() {
        val limiter = RecoverySmsRateLimiter(context)
        val start = 1_700_000_000_000L
        // Five triggers within 5 ms are accepted. A sixth at start + 900_000 is refused because
        // the trigger at start still counts. At start + 900_001 the first trigger has aged out,
        // leaving four counted, so a trigger is accepted again.
        repeat(5) { assertTrue(limiter.accept(start + it)) }
        assertFalse(limiter.accept(start + 900_000))
        assertTrue(limiter.accept(start + 900_001))

        // With capacity 3 the store holds the three newest nonces, and a nonce it still holds is
        // refused.
        val replay = RecoveryReplayStore(context, capacity = 3)
        assertTrue(replay.accept("a"))
        assertFalse(replay.accept("a"))
        listOf("b", "c", "d").forEach { assertTrue(replay.accept(it)) }
        // A new instance refuses "d", so the nonces persist across instances.
        assertFalse(RecoveryReplayStore(context, capacity = 3).accept("d"))
        // After b, c and d, "a" has been pushed out and is accepted again, which in turn pushes
        // out "b". "c" is still held and is refused.
        assertTrue(replay.accept("a"))
        assertFalse(replay.accept("c"))
    }
}
