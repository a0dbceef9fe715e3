/*
 * Checks the pure decision rules the app relies on, each against fixed inputs and exact expected
 * values. These cover retry backoff, tracking windows, plan tier and mode, the persisted
 * command-outcome codec, SMS recovery checks, location accuracy and the update manifest parser.
 * The tables pin down current thresholds, so changing a rule means changing its expected values
 * here. Robolectric supplies a working android.location.Location.
 */
package sbs.bluetech.lostguard

import android.location.Location
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sbs.bluetech.lostguard.data.RetryPolicy
import sbs.bluetech.lostguard.recovery.CommandOutcomeCodec
import sbs.bluetech.lostguard.recovery.LocationAccuracyPolicy
import sbs.bluetech.lostguard.recovery.PersistedCommandOutcome
import sbs.bluetech.lostguard.recovery.PlanMode
import sbs.bluetech.lostguard.recovery.PlanTier
import sbs.bluetech.lostguard.recovery.RecoveryProtocol
import sbs.bluetech.lostguard.recovery.SmsCommand
import sbs.bluetech.lostguard.recovery.TrackingWindow
import sbs.bluetech.lostguard.recovery.isTrackingWindowActive
import sbs.bluetech.lostguard.recovery.planMode
import sbs.bluetech.lostguard.recovery.planTier
import sbs.bluetech.lostguard.update.AppUpdateChecker
import sbs.bluetech.lostguard.update.AppUpdateInfo

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun retryPolicyRetriesOnlyTemporaryFailuresWithCappedBackoff() {
        // A null status, a timeout, rate limiting and 5xx statuses count as temporary. The listed
        // 4xx statuses are final.
        listOf(null, 408, 429, 500, 503).forEach { assertTrue("$it", RetryPolicy.isTemporary(it)) }
        listOf(400, 401, 404, 409).forEach { assertFalse("$it", RetryPolicy.isTemporary(it)) }
        // Attempts at or below zero give 30 s. Each further attempt doubles from 30 (1→60, 3→240,
        // 9→15 360), and from attempt 10 on the delay is capped at 21 600 s, six hours.
        assertEquals(
            listOf(30L, 30L, 60L, 240L, 15_360L, 21_600L, 21_600L),
            listOf(-3, 0, 1, 3, 9, 10, 40).map(RetryPolicy::delaySeconds),
        )
    }

    @Test
    fun trackingWindowsWithFlexAndOvernightSpans() {
        // 2024-01-01 is a Monday (weekday 0); 2023-12-31 a Sunday (weekday 6).
        fun at(day: Int, time: String) = LocalDate.of(2024, 1, day).atTime(LocalTime.parse(time)).atZone(ZoneOffset.UTC)
        // Covers Monday from 09:00 to 17:00 only.
        val office = listOf(TrackingWindow(0, LocalTime.of(9, 0), LocalTime.of(17, 0)))
        // An end earlier than the start spans midnight, here Sunday 22:00 into Monday 06:00.
        val sundayNight = listOf(TrackingWindow(6, LocalTime.of(22, 0), LocalTime.of(6, 0)))
        // An empty window list means tracking is allowed at any time.
        assertTrue(isTrackingWindowActive(at(2, "03:00"), emptyList(), 0))
        // A flex of 15 minutes widens both ends: 08:45 and 17:15 are inside, and one minute beyond
        // either is not.
        assertTrue(isTrackingWindowActive(at(1, "08:45"), office, 15))
        assertFalse(isTrackingWindowActive(at(1, "08:44"), office, 15))
        assertTrue(isTrackingWindowActive(at(1, "17:15"), office, 15))
        assertFalse(isTrackingWindowActive(at(1, "17:16"), office, 15))
        // With no flex, a Tuesday is outside a Monday-only window.
        assertFalse(isTrackingWindowActive(at(2, "10:00"), office, 0))
        // A 500-minute flex would reach 00:40, yet 06:00 is in and 05:59 out, so the flex is
        // limited to three hours.
        assertTrue(isTrackingWindowActive(at(1, "06:00"), office, 500))
        assertFalse(isTrackingWindowActive(at(1, "05:59"), office, 500))
        // A negative flex does not widen the window, so 08:59 stays outside.
        assertFalse(isTrackingWindowActive(at(1, "08:59"), office, -30))
        // Monday 05:59 falls inside the Sunday-night span carried past midnight. Monday 22:30 does
        // not, because the window starts only on Sunday.
        assertTrue(isTrackingWindowActive(at(1, "05:59"), sundayNight, 0))
        assertFalse(isTrackingWindowActive(at(1, "22:30"), sundayNight, 0))
    }

    @Test
    fun planTierAndModeFromCodeAndScope() {
        // MAX as a whole code or an underscore-separated part gives MAX, even after GUARD. GUARD,
        // PERSONAL and ORG_GUARD give GUARD. MAXIMUM does not count as MAX and falls to FREE, as
        // FREE does.
        assertEquals(
            listOf(PlanTier.MAX, PlanTier.MAX, PlanTier.MAX, PlanTier.GUARD, PlanTier.GUARD, PlanTier.GUARD, PlanTier.FREE, PlanTier.FREE),
            listOf("MAX", "FAMILY_MAX", "GUARD_MAX", "GUARD", "PERSONAL", "ORG_GUARD", "FREE", "MAXIMUM").map(::planTier),
        )
        // FAMILY in the scope or the code gives FAMILY, and a FAMILY scope beats an ORG code.
        // Otherwise a BUSINESS scope, an ORG code or a BUSINESS code gives ORGANIZATION, and the
        // rest is PERSONAL.
        assertEquals(PlanMode.FAMILY, planMode("FAMILY", "ORG_MAX"))
        assertEquals(PlanMode.FAMILY, planMode("PERSONAL", "FAMILY_GUARD"))
        assertEquals(PlanMode.ORGANIZATION, planMode("BUSINESS", "GUARD"))
        assertEquals(PlanMode.ORGANIZATION, planMode("PERSONAL", "ORG_MAX"))
        assertEquals(PlanMode.ORGANIZATION, planMode("PERSONAL", "BUSINESS"))
        assertEquals(PlanMode.PERSONAL, planMode("PERSONAL", "MAX"))
    }

    @Test
    fun commandOutcomeCodecRoundTripsAndRejectsDamagedValues() {
        // Both the JSON and the message contain the pipe character, so the round trip must survive
        // pipes inside values.
        val outcome = PersistedCommandOutcome(1_700_000_000_123, true, """{"a":"x|y"}""", null, "پیام | خطا")
        assertEquals(outcome, CommandOutcomeCodec.decode(CommandOutcomeCodec.encode(outcome)))
        val blank = PersistedCommandOutcome(1, false, "", "NOT_IMPLEMENTED_ON_DEVICE", null)
        // An empty result JSON decodes as null, so empty and absent are not told apart.
        assertEquals(blank.copy(resultJson = null), CommandOutcomeCodec.decode(CommandOutcomeCodec.encode(blank)))
        // Null, empty, an unexpected first field, a missing field, a non-numeric timestamp and a
        // field that fails to decode all give null rather than throwing.
        listOf(null, "", "2|1|1|||", "1|1|1||", "1|soon|1|||", "1|1|1|!!||").forEach {
            assertNull(it, CommandOutcomeCodec.decode(it))
        }
    }

    @Test
    fun recoveryNumbersFreshnessAndPrivateCode() {
        // Spaces, brackets and dashes are stripped and a leading plus is kept. Too few digits, as
        // in 12-34, gives null.
        assertEquals("+989123456789", RecoveryProtocol.normalizeNumber(" +98 (912) 345-6789 "))
        assertEquals("09123456789", RecoveryProtocol.normalizeNumber("0912 345 6789"))
        assertNull(RecoveryProtocol.normalizeNumber("12-34"))
        // Senders are compared after normalizing, and the +98, 98 and leading-0 forms of one
        // mobile number match. A different digit or a null sender is refused.
        assertTrue(RecoveryProtocol.senderAllowed("+989123456789", setOf("0912 345 6789")))
        assertTrue(RecoveryProtocol.senderAllowed("09123456789", setOf("+98 912 345 6789")))
        assertTrue(RecoveryProtocol.senderAllowed("989123456789", setOf("09123456789")))
        assertFalse(RecoveryProtocol.senderAllowed("09123456780", setOf("09123456789")))
        assertFalse(RecoveryProtocol.senderAllowed(null, setOf("09123456789")))

        val now = Instant.ofEpochSecond(1_700_000_000)
        // A signed command is fresh up to 300 seconds either side of now, inclusive; 301 is out in
        // both directions.
        val signed = SmsCommand("PING", "n1", now.epochSecond - 300, "")
        assertTrue(RecoveryProtocol.isFresh(signed, now))
        assertFalse(RecoveryProtocol.isFresh(signed.copy(timestamp = now.epochSecond - 301), now))
        assertFalse(RecoveryProtocol.isFresh(signed.copy(timestamp = now.epochSecond + 301), now))
        // A one-time command uses its expiry instead: an hour-old one stays fresh up to expiresAt
        // inclusive. With expiresAt 0, the old timestamp still passes, but one more than 300 s
        // ahead fails.
        val oneTime = signed.copy(timestamp = now.epochSecond - 3_600, oneTime = true, expiresAt = now.epochSecond)
        assertTrue(RecoveryProtocol.isFresh(oneTime, now))
        assertFalse(RecoveryProtocol.isFresh(oneTime.copy(expiresAt = now.epochSecond - 1), now))
        assertTrue(RecoveryProtocol.isFresh(oneTime.copy(expiresAt = 0), now))
        assertFalse(RecoveryProtocol.isFresh(oneTime.copy(timestamp = now.epochSecond + 301, expiresAt = 0), now))

        // SHA-256("0123456789abcdef") starts 9f9f5111: 2678018321 % 1000000, padded to six digits.
        val secret = "0123456789abcdef".toByteArray()
        assertEquals("018321", RecoveryProtocol.privateCode(secret))
        val coded = signed.copy(privateCode = "018321")
        // Only the matching code under the same secret passes. A different, null or empty secret,
        // or a command without a code, fails.
        assertTrue(RecoveryProtocol.hasValidPrivateCode(coded, secret))
        assertFalse(RecoveryProtocol.hasValidPrivateCode(coded, "0123456789abcdeg".toByteArray()))
        assertFalse(RecoveryProtocol.hasValidPrivateCode(coded, null))
        assertFalse(RecoveryProtocol.hasValidPrivateCode(coded, ByteArray(0)))
        assertFalse(RecoveryProtocol.hasValidPrivateCode(signed, secret))
    }

    @Test
    fun locationAccuracyRetriesPoorFixesAndKeepsTheBetterOne() {
        // Leaving accuracy unset keeps hasAccuracy false, which is how unknown accuracy is built
        // here.
        fun fix(meters: Float?) = Location("gps").apply { if (meters != null) accuracy = meters }
        // 150 m is the largest accepted accuracy; 150.5 m or an unknown accuracy asks for another
        // fix.
        assertFalse(LocationAccuracyPolicy.needsRetry(fix(150f)))
        assertTrue(LocationAccuracyPolicy.needsRetry(fix(150.5f)))
        assertTrue(LocationAccuracyPolicy.needsRetry(fix(null)))
        // An emergency retry waits 15 s, any other waits 10 s.
        assertEquals(15_000L, LocationAccuracyPolicy.delayMillis(emergency = true))
        assertEquals(10_000L, LocationAccuracyPolicy.delayMillis(emergency = false))
        val coarse = fix(40f)
        val fine = fix(20f)
        val unknown = fix(null)
        val tie = fix(40f)
        // betterFix keeps the smaller accuracy in either order and prefers a known accuracy over
        // an unknown or null fix. On a tie it returns the second argument.
        assertSame(fine, LocationAccuracyPolicy.betterFix(coarse, fine))
        assertSame(fine, LocationAccuracyPolicy.betterFix(fine, coarse))
        assertSame(coarse, LocationAccuracyPolicy.betterFix(coarse, null))
        assertSame(coarse, LocationAccuracyPolicy.betterFix(unknown, coarse))
        assertSame(coarse, LocationAccuracyPolicy.betterFix(coarse, unknown))
        assertSame(tie, LocationAccuracyPolicy.betterFix(coarse, tie))
    }

    @Test
    fun updateManifestNeedsHttpsOnTheManifestHostAndAValidVersion() {
        val url = "https://app.example/lostguard-app-version.json"
        // The apk host differs in case from the manifest host, and the name, sha256 and release
        // notes carry surrounding spaces.
        fun manifest(apk: String = "https://APP.example/lg.apk", code: Int = 27, name: String = " 0.9.3 ") =
            """{"versionCode":$code,"versionName":"$name","apkUrl":"$apk","sha256":" ","releaseNotes":" fixes "}"""
        val info = AppUpdateChecker.parse(manifest(), url)
        // Host comparison ignores case, the text fields are trimmed, and a blank sha256 becomes
        // null.
        assertEquals(AppUpdateInfo(27, "0.9.3", "https://APP.example/lg.apk", null, "fixes"), info)
        // isNewerThan is true only for a strictly greater versionCode.
        assertTrue(info.isNewerThan(26))
        assertFalse(info.isNewerThan(27))
        // A plain http URL, another host, a zero versionCode and a blank name each make parse
        // throw IllegalArgumentException.
        listOf(
            manifest(apk = "http://app.example/lg.apk"),
            manifest(apk = "https://cdn.example/lg.apk"),
            manifest(code = 0),
            manifest(name = " "),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { AppUpdateChecker.parse(it, url) } }
    }
}
