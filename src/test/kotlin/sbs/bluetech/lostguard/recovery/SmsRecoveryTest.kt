/*
 * Tests SMS recovery. One test builds a raw SMS-DELIVER PDU and broadcasts it to the registered
 * receiver; the others call RecoverySmsExecutor directly through sms(). Outcomes are read from the
 * executor's result (failure code or result JSON), Lost Mode state, server locations and the
 * telemetry queued in ReliableOutbox. Each test sets up only the permissions, recovery secret,
 * consent and enrolment it needs.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Telephony
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.recovery.JobHost.context
import sbs.bluetech.lostguard.recovery.JobHost.server
import sbs.bluetech.lostguard.security.LostGuardDeviceAdminReceiver
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class SmsRecoveryTest {
    @get:Rule val host = AndroidHost.rule()
    /**
     * A getter, so every use builds a new RecoverySecretStore over the same context.
     */
    private val store get() = RecoverySecretStore(context)

    /**
     * Skips the receiver and hands the text straight to the executor. The sender defaults to
     * Owner, and passing null tests an unidentified sender.
     */
    private fun sms(command: String, sender: String? = Owner) = runBlocking {
        RecoverySmsExecutor.execute(context, SmsCommand(command, "nonce", 0, "", sender = sender), store)
    }

    /**
     * Reads the telemetry still queued locally for one event type. Tests that never enrol cannot
     * upload, so their events stay queued.
     */
    private fun telemetry(type: String) = ReliableOutbox(context).pendingTelemetry().filter { it.eventType == type }

    /** A GSM SMS-DELIVER PDU from [sender] with [text] in the 7-bit alphabet (ASCII letters, digits and spaces). */
    private fun deliverPdu(sender: String, text: String): ByteArray {
        val digits = sender.removePrefix("+")
        // Digits are padded with F to an even count, then each pair is swapped, e.g. "12345"
        // becomes "12345F" and then "214365F5".
        val address = (digits + "F".repeat(digits.length % 2)).chunked(2).joinToString("") { it.reversed() }
        // Each character takes 7 bits, so the byte count is 7n/8 rounded up: 8 characters fill 56
        // bits, which is 7 bytes.
        val packed = ByteArray((text.length * 7 + 7) / 8)
        text.forEachIndexed { i, c ->
            val bit = i * 7
            // Character i starts at bit 7i, and its low bits go into byte 7i/8, shifted by 7i mod
            // 8; toByte keeps only 8 bits.
            packed[bit / 8] = (packed[bit / 8].toInt() or (c.code shl bit % 8)).toByte()
            // With an offset of 2 or more, the 7 bits cross into the next byte. Example: i=2 gives
            // bit 14, which is offset 6 in byte 1; the top 5 bits move to byte 2 via shr 2.
            // Offsets 0 and 1 still fit in one byte.
            if (bit % 8 > 1) packed[bit / 8 + 1] = (packed[bit / 8 + 1].toInt() or (c.code shr 8 - bit % 8)).toByte()
        }
        // The format fills in the count of sender digits without padding, the swapped address and
        // the character count as hex bytes.
        val header = "0004%02X91%s000052107121000000%02X".format(digits.length, address, text.length)
        return header.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + packed
    }

    @Test
    fun anSmsReachesTheReceiverWhichLeavesTextsItCannotParseUnloggedAndUnanswered() {
        val device = JobHost.enrol()
        JobHost.grant(RECEIVE_SMS, SEND_SMS)
        server.setSmsRecoveryConfig(device.id, enabled = true, allowedSenders = listOf(Owner))
        store.setLocalConsent(true)
        runBlocking { syncSmsRecoveryConfig(context, device, "Device ${device.token}") }
        val text = runBlocking { JobHost.repository.createSmsRecoveryCommand("LOCATE") }!!.message
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(Owner, text))).putExtra("format", "3gpp")
        // single() also checks that exactly one receiver is registered for SMS_RECEIVED.
        val receiver = shadowOf(context as Application).getReceiversForIntent(intent).single() as RecoverySmsReceiver

        context.sendBroadcast(intent)
        // The receiver finishes its work asynchronously, so the assertions must wait until it has
        // gone async and its pending result is done.
        JobHost.until("the receiver finished the broadcast") {
            shadowOf(receiver).wentAsync() &&
                Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.isDone
        }
        // RecoveryProtocol's hidden strings are empty, so no text parses as a command: none is logged or answered.
        assertNull(context.getSharedPreferences("lostguard_recovery_events", Context.MODE_PRIVATE).getString("events_v1", null))
        assertEquals(emptyList<Any>(), telemetry("SMS_RECOVERY_RESPONSE_QUEUED"))
    }

    @Test
    fun executorNeedsThePermissionTheSecretAndAFreeSlot() {
        // The order of the checks is tested: permission first, then secret, then rate limit.
        assertEquals("RECEIVE_SMS_PERMISSION_REQUIRED", sms("PING").failureCode)
        JobHost.grant(RECEIVE_SMS)
        assertEquals("SECRET_NOT_CONFIGURED", sms("PING").failureCode)
        assertTrue(store.saveSecret(ByteArray(32) { it.toByte() }))
        // Four PINGs pass, and the fifth within the same test is refused with SMS_RATE_LIMITED.
        repeat(4) { assertTrue(sms("PING").success) }
        assertEquals("SMS_RATE_LIMITED", sms("PING").failureCode)
    }

    @Test
    fun executorRunsCommandsAndSuppressesTheReplyWithoutSendPermission() {
        JobHost.grant(RECEIVE_SMS, POST_NOTIFICATIONS)
        store.saveSecret(ByteArray(32) { it.toByte() })
        // An active admin lets LOST_ON and LOST_OFF change Lost Mode.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(context, LostGuardDeviceAdminReceiver::class.java))
        assertTrue(sms("STATUS").resultJson!!.contains("\"queued_locations\":0"))
        assertTrue(sms("LOST_ON").success)
        assertTrue(LostModeController.isActive(context))
        assertTrue(sms("LOST_OFF").success)
        assertFalse(LostModeController.isActive(context))
        assertEquals("NOT_IMPLEMENTED_ON_DEVICE", sms("WIPE").failureCode)
        // SEND_SMS was never granted, so every reply is suppressed, including the WIPE reply that
        // failed, with the command name as the detail.
        assertEquals(listOf("STATUS", "LOST_ON", "LOST_OFF", "WIPE"), telemetry("SMS_RECOVERY_RESPONSE_SUPPRESSED")
            .filter { it.code == "SEND_SMS_PERMISSION_REQUIRED" }.map { it.detail })
    }

    @Test
    fun locateDeliveredOverTheInternetSendsNoReply() {
        val device = JobHost.enrol()
        JobHost.grant(RECEIVE_SMS, SEND_SMS, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        JobHost.giveFix(35.7, 51.4)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network reports internet capability, so LOCATE is expected to report
        // INTERNET_DELIVERED rather than send an SMS.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        store.saveSecret(ByteArray(32) { it.toByte() })

        assertTrue(sms("LOCATE").resultJson!!.contains("\"delivery\":\"INTERNET_DELIVERED\""))
        assertEquals("SMS_EMERGENCY", server.locations(device.id).single().source)
        // Because the location went over the internet, the reply is suppressed as receive-only,
        // even though SEND_SMS is granted.
        assertEquals(listOf("receive_only:LOCATE"), telemetry("SMS_RECOVERY_RESPONSE_SUPPRESSED").map { it.detail })
        // A null sender is refused before any reply is queued, which the next assertion confirms.
        assertEquals("UNKNOWN_SENDER", sms("PING", sender = null).failureCode)
        assertEquals(emptyList<Any>(), telemetry("SMS_RECOVERY_RESPONSE_QUEUED"))
    }

    private companion object {
        const val Owner = "+989121234567"
    }
}
