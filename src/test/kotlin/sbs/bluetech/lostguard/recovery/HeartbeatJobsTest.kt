/*
 * Robolectric tests for the app's background jobs, run against the local server stub: the periodic
 * heartbeat, the outbox flush, the boot receiver and the watchdog alarm. Each test gets a host
 * booted by the rule and a newly enrolled device. JobHost helpers grant permissions, seed a
 * location fix, look up WorkManager work by tag and force due one-time work to run. Results are
 * checked against the server stub's records, the outbox counts, active notifications and scheduled
 * alarms.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECEIVE_SMS
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.recovery.JobHost.context
import sbs.bluetech.lostguard.recovery.JobHost.infos
import sbs.bluetech.lostguard.recovery.JobHost.runDue
import sbs.bluetech.lostguard.recovery.JobHost.server
import sbs.bluetech.lostguard.security.LostGuardDeviceAdminReceiver
import stubs.host.AndroidHost
import stubs.server.LostGuardServerStub.WorkWindow

@RunWith(RobolectricTestRunner::class)
class HeartbeatJobsTest {
    /**
     * The rule boots the host before each test: server stub, keystore provider and a test
     * WorkManager whose work runs only when the test driver allows it.
     */
    @get:Rule val host = AndroidHost.rule()
    private lateinit var device: DeviceCredentials
    /**
     * A getter, so each read takes a fresh shadow and lists the notifications active at that
     * moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Queried again on every read, so assertions and waits always see the current work states and
     * not a snapshot.
     */
    private val heartbeatWork get() = infos(HeartbeatTag)

    /**
     * Each test enrols a new owner under a unique email, so no server records carry over between
     * tests.
     */
    @Before fun enrol() {
        device = JobHost.enrol()
    }

    /** Every weekday, from [fromHours] to [fromHours] + 2 hours from now, in UTC. */
    private fun windows(fromHours: Long): List<WorkWindow> {
        // Example: at 10:15 UTC, windows(2) gives 12:15–14:15, which leaves the current time
        // outside, while windows(-1) gives 09:15–11:15, which contains it.
        val start = LocalTime.now(ZoneOffset.UTC).plusHours(fromHours)
        // "%tR" formats as hours:minutes, and 0..6 gives one window for each of the seven day
        // indices.
        return (0..6).map { WorkWindow(it, "%tR".format(start), "%tR".format(start.plusHours(2))) }
    }

    @Test
    fun heartbeatAppliesPolicyTracksOnlyInsideWorkWindowsAndSyncsSmsAndTelemetry() {
        JobHost.grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS, RECEIVE_SMS)
        JobHost.giveFix(35.7, 51.4)
        // windows(2) starts two hours from now, so the device is out of its window and must not
        // send a location yet.
        server.setTrackingPolicy(device.id, enabled = true, intervalMinutes = 30, workWindows = windows(2), timezone = "UTC")
        server.setSmsRecoveryConfig(device.id, enabled = true, allowedSenders = listOf("+989121234567"))
        RecoverySecretStore(context).setLocalConsent(true)

        scheduleHeartbeat(context)
        // The wait ends only when exactly one heartbeat work is enqueued with the policy's
        // 30-minute period.
        JobHost.until("the heartbeat is rescheduled every 30 minutes") {
            heartbeatWork.singleOrNull()?.let {
                it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo?.repeatIntervalMillis == TimeUnit.MINUTES.toMillis(30)
            } == true
        }
        // The assertions that follow expect one heartbeat on the server and the 30-minute interval
        // applied. They also expect no location, because the device is outside its window. The SMS
        // config must be synced and enabled, and telemetry uploaded with the outbox drained.
        assertEquals(1, server.heartbeats(device.id).size)
        assertEquals(30, PeriodicTrackingConsent.appliedIntervalMinutes(context))
        assertTrue(notifications.activeNotifications.any { it.id == 7302 })
        assertEquals(emptyList<Any>(), server.locations(device.id))
        assertTrue(RecoverySecretStore(context).isEnabled())
        assertTrue(server.telemetryEventIds(device.id).isNotEmpty())
        assertEquals(0, ReliableOutbox(context).telemetryCount())

        // windows(-1) puts the current time inside a window, so the next heartbeat should also
        // upload the fix seeded by giveFix.
        server.setTrackingPolicy(device.id, enabled = true, intervalMinutes = 30, workWindows = windows(-1), timezone = "UTC")
        heartbeatNow(context)
        // heartbeatNow queues one-time work, and runDue makes it run and waits for it to finish.
        runDue(HeartbeatTag)
        assertEquals(2, server.heartbeats(device.id).size)
        assertEquals(35.7, server.locations(device.id).single().latitude, 0.0)
    }

    @Test
    fun temporaryRefusalKeepsTheFixQueuedForALaterFlush() {
        val outbox = ReliableOutbox(context)
        outbox.enqueueLocation(35.7, 51.4, 8f, "2025-01-01T10:00:00Z", "FUSED")
        scheduleOutboxFlush(context)
        // A 503 is expected to be temporary: the work stays ENQUEUED for a retry and the fix stays
        // in the outbox.
        server.refuse("locations", 503)
        runDue(OutboxTag)
        assertEquals(WorkInfo.State.ENQUEUED, infos(OutboxTag).single().state)
        assertEquals(1, outbox.locationCount())
        assertEquals(emptyList<Any>(), server.locations(device.id))

        // Zeroing next_attempt_at makes the row due again, so the second run sends it and the work
        // can succeed.
        outbox.writableDatabase.execSQL("UPDATE location_outbox SET next_attempt_at = 0") // its backoff has passed
        runDue(OutboxTag)
        assertEquals(WorkInfo.State.SUCCEEDED, infos(OutboxTag).single().state)
        assertEquals(0, outbox.locationCount())
        assertEquals(51.4, server.locations(device.id).single().longitude, 0.0)
    }

    @Test
    fun permanentRefusalDropsOnlyThatFix() {
        val outbox = ReliableOutbox(context)
        outbox.enqueueLocation(35.7, 51.4, 8f, "2025-01-01T10:00:00Z", "FUSED")
        outbox.enqueueLocation(35.8, 51.5, 8f, "2025-01-01T10:05:00Z", "FUSED")
        scheduleOutboxFlush(context)
        // A 422 is expected to cost a single fix. The work still succeeds, the outbox ends empty,
        // and the server holds only the 35.8 fix.
        server.refuse("locations", 422)
        runDue(OutboxTag)
        assertEquals(WorkInfo.State.SUCCEEDED, infos(OutboxTag).single().state)
        assertEquals(emptyList<Any>(), outbox.pendingLocations())
        assertEquals(35.8, server.locations(device.id).single().latitude, 0.0)
    }

    @Test
    fun bootReschedulesWorkAndShowsLostModeAgain() {
        JobHost.grant(POST_NOTIFICATIONS)
        // An active device admin is needed here for Lost Mode to apply successfully.
        shadowOf(context.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(context, LostGuardDeviceAdminReceiver::class.java))
        assertTrue(LostModeController.apply(context, true).success)
        // The reboot took the notification; the work is cancelled too, so the receiver must schedule it again.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        WorkManager.getInstance(context).cancelAllWork()

        // The boot broadcast should reschedule both periodic works and the watchdog alarm, and
        // show the Lost Mode notification again.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        JobHost.until("Lost Mode shows again") { notifications.activeNotifications.any { it.id == 7401 } }
        assertTrue(heartbeatWork.any { it.periodicityInfo != null && !it.state.isFinished })
        assertTrue(infos("lostguard-command-poll-work").any { it.periodicityInfo != null && !it.state.isFinished })
        assertTrue(watchdogAlarm() != null)
    }

    /**
     * Finds the one scheduled alarm whose PendingIntent targets HeartbeatWatchdogReceiver; it
     * gives null if there is no such alarm or more than one.
     */
    private fun watchdogAlarm() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .singleOrNull { shadowOf(it.operation).savedIntent.component?.className == HeartbeatWatchdogReceiver::class.java.name }

    @Test
    fun watchdogAlarmSendsAHeartbeatOnlyWhenTheLastOneIsStale() {
        scheduleHeartbeatWatchdog(context)
        recordHeartbeatSuccess(context)
        watchdogAlarm()!!.operation!!.send()
        // Idling the main looper lets the receiver run before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The last success was just recorded, so the heartbeat counts as fresh and no work is
        // queued.
        assertEquals(emptyList<Any>(), heartbeatWork)

        // A success 45 minutes old is stale. The alarm should now queue two works: the periodic
        // one again and a one-time one.
        recordHeartbeatSuccess(context, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(45))
        watchdogAlarm()!!.operation!!.send()
        JobHost.until("a heartbeat is rescheduled and queued now") { heartbeatWork.size == 2 }
        runDue(HeartbeatTag)
        assertTrue(server.heartbeats(device.id).isNotEmpty())
    }

    /**
     * The tags that JobHost.infos and runDue use to look up the app's work.
     */
    private companion object {
        const val HeartbeatTag = "lostguard-heartbeat-work"
        const val OutboxTag = "lostguard-outbox-flush-work"
    }
}
