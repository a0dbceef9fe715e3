/*
 * Runs the device-command pipeline end to end on Robolectric. Commands are queued on the host's
 * server through the repository, a poll is enqueued with commandPollNow and run through
 * JobHost.runDue, and results are read back from the server's command records. Tests cover result
 * JSON, device-admin lock and Lost Mode, ringing, reuse of ledger outcomes, HTTP retry rules, and
 * the push, boot and stream paths that wake a poll. The two shadows at the end replace
 * AudioManager and DevicePolicyManager only in tests that name them in @Config. Their companion
 * fields are static, so enrol resets the lock watcher before each test.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DeviceAdminInfo
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.recovery.JobHost.context
import sbs.bluetech.lostguard.recovery.JobHost.infos
import sbs.bluetech.lostguard.recovery.JobHost.runDue
import sbs.bluetech.lostguard.recovery.JobHost.server
import sbs.bluetech.lostguard.recovery.JobHost.until
import sbs.bluetech.lostguard.security.LostGuardDeviceAdminReceiver
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class CommandJobsTest {
    @get:Rule val host = AndroidHost.rule()
    private lateinit var device: DeviceCredentials
    /**
     * The app's declared device admin component, used both to activate the admin and to read its
     * metadata.
     */
    private val admin get() = ComponentName(context, LostGuardDeviceAdminReceiver::class.java)
    private val locked get() = context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
    /**
     * Notifications currently posted, as seen through the shadow NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications

    @Before fun enrol() {
        // Enrols a fresh device for each test. The lock watcher's static device id and log are
        // reset because they outlive a single test.
        device = JobHost.enrol()
        LockWatchingPolicyManager.deviceId = device.id
        LockWatchingPolicyManager.seen.clear()
    }

    /**
     * Each createCommand must succeed, so a failed queue fails the test at once.
     */
    private fun queue(vararg types: String) = runBlocking { types.forEach { assertTrue(JobHost.repository.createCommand(it)) } }
    private fun last(type: String) = server.commands(device.id).last { it.type == type }
    private fun activateAdmin() = shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)

    private fun poll() {
        // commandPollNow only enqueues the work; runDue then runs the due work found under
        // PollTag.
        commandPollNow(context)
        runDue(PollTag)
    }

    @Test
    fun locationStatusPingSyncAndUnknownCommandsAreAcknowledgedWithTheirResults() {
        JobHost.grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        JobHost.giveFix(35.7, 51.4)
        // SELF_DESTRUCT has no handler on the device and must be acknowledged as failed rather
        // than dropped.
        queue("GET_LOCATION", "GET_STATUS", "PING", "SYNC_NOW", "SELF_DESTRUCT")
        poll()
        assertTrue(last("GET_LOCATION").resultJson!!.contains("\"reported\":true"))
        assertEquals(51.4, server.locations(device.id).single().longitude, 0.0)
        assertTrue(last("GET_STATUS").resultJson!!.contains("\"location_permission\":true,\"background_location\":true"))
        assertTrue(last("PING").resultJson!!.contains("\"online\":true"))
        assertTrue(last("SYNC_NOW").resultJson!!.contains("\"synced\":true"))
        // Exactly one heartbeat was sent, so nothing else in this poll sends one besides SYNC_NOW.
        assertEquals(1, server.heartbeats(device.id).size)
        assertEquals("FAILED" to "NOT_IMPLEMENTED_ON_DEVICE", last("SELF_DESTRUCT").let { it.status to it.failureCode })
        assertEquals(listOf("SUCCESS"), server.commands(device.id).filter { it.type != "SELF_DESTRUCT" }.map { it.status }.distinct())
    }

    @Test
    @Config(shadows = [LockWatchingPolicyManager::class])
    fun lockAndLostModeGoThroughTheDeviceAdminReceiverAndAreAcknowledgedInOrder() {
        JobHost.grant(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        JobHost.giveFix(35.7, 51.4)
        queue("LOCK_DEVICE")
        poll()
        // Without an active device admin the lock fails with DEVICE_ADMIN_INACTIVE and the phone
        // stays unlocked.
        assertEquals("FAILED" to "DEVICE_ADMIN_INACTIVE", last("LOCK_DEVICE").let { it.status to it.failureCode })
        assertFalse(locked)

        // Android activates the admin the app declares; it may force a lock.
        val receiver = context.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        // Builds DeviceAdminInfo from the receiver's metadata and checks that force-lock is among
        // its declared policies.
        assertTrue(DeviceAdminInfo(context, ResolveInfo().apply { activityInfo = receiver }).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
        activateAdmin()
        queue("LOCK_DEVICE", "LOST_MODE_ON")
        poll()
        assertTrue(locked)
        // While the phone locks, the stand-in holds this command RUNNING and the next one DELIVERED (it refuses acks out of order).
        assertEquals(listOf("FAILED", "RUNNING", "DELIVERED"), LockWatchingPolicyManager.seen.first())
        assertEquals("SUCCESS", last("LOCK_DEVICE").status)
        assertTrue(last("LOST_MODE_ON").resultJson!!.contains("\"lost_mode\":true"))
        assertTrue(LostModeController.isActive(context))
        // Lost Mode posts a notification with id 7401, and turning Lost Mode off removes it.
        assertTrue(notifications.any { it.id == 7401 })
        until("Lost Mode tracking sent a fix and queued its next run") {
            // Tracking must report a fix and then queue its next run with a 300_000 ms delay.
            server.locations(device.id).isNotEmpty() && lostModeTracking().any { it.initialDelayMillis == 300_000L && !it.state.isFinished }
        }

        queue("LOST_MODE_OFF")
        poll()
        assertEquals("SUCCESS", last("LOST_MODE_OFF").status)
        assertFalse(LostModeController.isActive(context))
        assertFalse(notifications.any { it.id == 7401 })
        // Turning Lost Mode off finishes every tracking run, queued or running.
        assertTrue(lostModeTracking().all { it.state.isFinished })
    }

    private fun lostModeTracking() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("lostguard-lost-mode-tracking").get()

    @Test
    @Config(shadows = [DoNotDisturbAudioManager::class])
    fun ringPlaysTheChosenRingtoneAtFullVolumeThenRestoresIt() {
        JobHost.grant(POST_NOTIFICATIONS)
        val chosen = Uri.parse("content://media/internal/audio/media/42")
        RecoveryRingtone.save(context, chosen)
        // Registers 60_000 ms of media for the chosen URI so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chosen), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = java.util.concurrent.CopyOnWriteArrayList<ShadowMediaPlayer>()
        // A copy-on-write list, because players may be created off the test thread while the test
        // reads the list.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        // The phone starts silent with ring volume 2, so the test can tell whether ringing raised
        // both and later restored them.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)

        queue("RING")
        poll()
        assertTrue(last("RING").resultJson!!.contains("\"rang_for_seconds\":60"))
        until("the chosen ringtone plays") { players.any { it.dataSource == DataSource.toDataSource(context, chosen) && it.state == ShadowMediaPlayer.State.STARTED } }
        // While ringing, the ringer mode is forced to normal and the ring stream to its maximum
        // volume.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))

        // Cancelling the ring work must stop playback and put back both volume 2 and silent mode.
        WorkManager.getInstance(context).cancelUniqueWork(RecoveryRingWorker.WorkName)
        until("the ring stops and the volume is back") {
            players.none { it.state == ShadowMediaPlayer.State.STARTED } && audio.getStreamVolume(AudioManager.STREAM_RING) == 2
        }
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)

        // From here on, the shadow throws SecurityException on ringer-mode and ring-volume
        // changes, and the ring must still play.
        DoNotDisturbAudioManager.refuse = true
        queue("RING")
        poll()
        until("the ring plays though the ringer mode may not change") { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        WorkManager.getInstance(context).cancelUniqueWork(RecoveryRingWorker.WorkName)
    }

    @Test
    fun aCommandSeenAgainReusesItsRecordedOutcome() {
        activateAdmin()
        queue("LOCK_DEVICE")
        // Records an outcome under the queued command's id before any poll. The poll must
        // acknowledge with that outcome instead of locking, so the phone stays unlocked.
        ProcessedCommandLedger(context).record(last("LOCK_DEVICE").id, DeviceCommandOutcome(true, """{"locked":true,"earlier":true}"""))
        poll()
        assertEquals("""{"locked":true,"earlier":true}""", last("LOCK_DEVICE").resultJson)
        assertFalse(locked)
    }

    @Test
    fun pollRetriesTemporaryHttpErrorsAndGivesUpOnPermanentOnes() {
        queue("PING")
        // 404 counts as permanent: the poll work ends FAILED and the command stays QUEUED.
        server.refuse("/commands", 404)
        poll()
        assertEquals(WorkInfo.State.FAILED, infos(PollTag).single().state)
        assertEquals("QUEUED", last("PING").status)

        server.refuse("/commands", 503)
        // 503 counts as temporary: the work is rescheduled with runAttemptCount 1, and the next
        // run delivers the PING.
        poll()
        val retried = infos(PollTag).single { !it.state.isFinished }
        assertEquals(1, retried.runAttemptCount)
        runDue(PollTag)
        assertEquals("SUCCESS", last("PING").status)
    }

    @Test
    fun aCommandWhoseAcknowledgementWasRefusedRunsOnTheNextPoll() {
        queue("PING")
        // With the acknowledgement refused, the command stays DELIVERED, and the next poll must
        // run and acknowledge it again.
        server.refuse("/ack", 503)
        poll()
        assertEquals("DELIVERED", last("PING").status)
        poll()
        assertEquals("SUCCESS", last("PING").status)
    }

    @Test
    fun pushWithCommandAvailableWakesACommandPollAndKeepsThePeriodicOne() {
        val service = Robolectric.buildService(LostGuardMessagingService::class.java).create().get()
        scheduleCommandPolling(context)
        queue("PING")
        service.onMessageReceived(RemoteMessage.Builder("lostguard").addData("type", "TICKET_REPLY").build())
        // A push of another type enqueues no poll, so only the periodic work from
        // scheduleCommandPolling is present.
        assertEquals(listOf(true), infos(PollTag).map { it.periodicityInfo != null })
        service.onMessageReceived(RemoteMessage.Builder("lostguard").addData("type", "COMMAND_AVAILABLE").build())
        // COMMAND_AVAILABLE enqueues a poll that runs the queued PING.
        runDue(PollTag)
        assertEquals("SUCCESS", last("PING").status)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the boot broadcast, after which a periodic poll must
        // still be scheduled and unfinished.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(infos(PollTag).any { it.periodicityInfo != null && !it.state.isFinished })
    }

    @Test
    fun commandStreamAndItsLongPollFallbackWakeACommandPoll() {
        val states = mutableListOf<String>()
        // The callback can run on the stream's own thread, so every access to states is
        // synchronized.
        val stream = CommandStreamClient(context) { _, state -> synchronized(states) { states += state } }
        stream.start(device)
        until("the stream is open") { synchronized(states) { "کانال فرمان آماده است" in states } }
        queue("PING")
        until("the stream asked for a poll") { infos(PollTag).isNotEmpty() }
        runDue(PollTag)
        assertEquals("SUCCESS", last("PING").status)
        // A normal close from the server switches the client to the HTTPS long poll instead of
        // stopping it.
        server.closeStreams(device.id)
        until("a normal close fell back to the long poll") { synchronized(states) { "HTTPS command fallback is active" in states } }
        stream.stop()

        synchronized(states) { states.clear() }
        server.refuse("commands/stream", 503)
        server.refuse("commands/wait", 503)
        queue("GET_STATUS")
        stream.start(device)
        until("the long poll was refused") { synchronized(states) { "HTTPS command channel is temporarily unavailable" in states } }
        // After the refusal, the client must wait at least this second before it reports the
        // channel ready again.
        Thread.sleep(1_000)
        assertFalse("a refused long poll waits before it asks again", synchronized(states) { "HTTPS command channel is ready" in states })
        // When the long poll asks again, it enqueues a poll that delivers GET_STATUS.
        until("the long poll asked for a poll") { infos(PollTag).any { !it.state.isFinished } }
        runDue(PollTag)
        stream.stop()
        assertEquals("SUCCESS", last("GET_STATUS").status)
    }

    private companion object {
        /**
         * Used with JobHost.infos and runDue to find and run the poll work.
         */
        const val PollTag = "lostguard-command-poll-work"
    }
}

/** Robolectric's audio service on a phone in Do Not Disturb whose ringer mode and ring volume the app may not change once [refuse] is set. */
@Implements(AudioManager::class)
class DoNotDisturbAudioManager : ShadowAudioManager() {
    @Implementation
    override fun setRingerMode(ringerMode: Int) {
        // When refuse is false, the call falls through to the base shadow's behaviour.
        if (refuse) throw SecurityException("Not allowed to change Do Not Disturb state")
        super.setRingerMode(ringerMode)
    }

    @Implementation
    override fun setStreamVolume(streamType: Int, index: Int, flags: Int) {
        // Only the ring stream is refused; volume changes on other streams still go through.
        if (refuse && streamType == AudioManager.STREAM_RING) throw SecurityException("Not allowed to change Do Not Disturb state")
        super.setStreamVolume(streamType, index, flags)
    }

    companion object {
        /**
         * Kept on the companion because Robolectric creates the shadow instances itself, so tests
         * set the flag on the class.
         */
        var refuse = false
    }
}

/** Robolectric's device policy service, noting the commands' states at the stand-in while the phone is locked. */
@Implements(DevicePolicyManager::class)
class LockWatchingPolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    override fun lockNow() {
        // Records every command status for deviceId at the moment lockNow is called, before the
        // base shadow locks.
        seen += AndroidHost.server.commands(deviceId).map { it.status }
        super.lockNow()
    }

    companion object {
        var deviceId = ""
        /**
         * One list of statuses per lockNow call, in call order.
         */
        val seen = mutableListOf<List<String>>()
    }
}
