/*
 * Covers the owner's path from consent to a connected phone, and what sign-in failure, session
 * expiry, logout and disconnecting do. Each test checks the screen, the server, the stored
 * credentials, WorkManager jobs and the alarm. reopenConnected builds the state an earlier run
 * would leave by enrolling through LostGuardRepository and setting the consent flag. It then
 * recreates the activity so the activity starts from that stored state.
 */
package sbs.bluetech.lostguard

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import sbs.bluetech.lostguard.data.ApiProvider
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.RefreshBody
import sbs.bluetech.lostguard.recovery.scheduleCommandPolling
import sbs.bluetech.lostguard.recovery.scheduleHeartbeat
import sbs.bluetech.lostguard.recovery.scheduleHeartbeatWatchdog
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {
    private val screen = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AndroidHost.rule()).around(screen)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = AndroidHost.server
    private val email = "owner-${System.nanoTime()}@lostguard.test"
    private val password = "guard-pass-1"
    private val consent get() = context.getSharedPreferences("lostguard", Context.MODE_PRIVATE)
    private val repository get() = LostGuardRepository(context)

    /**
     * Checks at once, without waiting; the tests use it to assert that a text is absent.
     */
    private fun shows(text: String) = screen.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = screen.waitUntil(15_000) { shows(text) }
    private fun click(text: String) = screen.onNodeWithText(text).performScrollTo().performClick()
    private fun signIn(secret: String) {
        screen.onNodeWithText("ایمیل").performTextReplacement(email)
        screen.onNodeWithText("رمز عبور").performTextReplacement(secret)
        click("ورود")
    }
    /**
     * Gives the states of every job enqueued under the unique work name; get() blocks until
     * WorkManager answers.
     */
    private fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }
    /**
     * Gives the alarms pending in the shadow AlarmManager; the heartbeat watchdog is expected to
     * be the only one.
     */
    private fun watchdogs() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** An owner with this phone already connected, as a previous run of the app left it. */
    private fun reopenConnected() {
        // Enrolls through the repository outside the UI, so the device credentials are stored as a
        // connected phone's would be.
        runBlocking { repository.enroll(email, password, "Old phone") }
        // commit() writes synchronously, so the consent flag is stored before the activity is
        // recreated.
        consent.edit().putBoolean("owner_consent_v1", true).commit()
        // Recreating makes MainActivity read the stored credentials and consent again.
        screen.activityRule.scenario.recreate()
    }

    @Test
    fun consentSignInAndConnectThisPhone() {
        server.createOwner(email, password)
        await("موافقم")
        // Before consent, the sign-in button is not shown at all.
        assertFalse(shows("ورود"))
        click("موافقم")
        assertTrue(consent.getBoolean("owner_consent_v1", false))

        signIn("wrong-pass")
        // A wrong password shows the error but keeps the form, so the next signIn types into the
        // same fields.
        await("ورود انجام نشد. ایمیل و رمز عبور را بررسی کنید.")
        signIn(password)
        await("نام این گوشی")

        screen.onNodeWithText("نام این گوشی").performTextInput("Pixel of owner")
        click("اتصال گوشی")
        await("نمای کلی")
        val device = server.devices(email).single()
        assertEquals("Pixel of owner", device.alias)
        // The device id and token held by the repository must match the ones the server issued.
        val stored = repository.credentials()!!
        assertEquals(device.id, stored.id)
        assertEquals(device.token, stored.token)
        screen.waitUntil(15_000) { server.heartbeats(device.id).isNotEmpty() }
        assertFalse(work("lostguard-heartbeat").single().isFinished)
        assertFalse(work("lostguard-command-poll").single().isFinished)
        // The watchdog repeats every 30 * 60_000 = 1,800,000 ms, which is 30 minutes.
        assertEquals(30 * 60_000L, watchdogs().single().interval)
        // Connecting asks for fine location and SMS receipt in one request; containsAll allows
        // other permissions in the same request.
        val asked = shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS)))
    }

    @Test
    fun reopeningRefreshesAnExpiredSessionAndAsksToSignInWhenRefused() {
        server.createOwner(email, password)
        reopenConnected()
        await("نمای کلی")
        val before = repository.credentials()!!
        // Expiring the access tokens on the server forces the next start to refresh the session.
        server.expireAccessTokens(email)
        screen.activityRule.scenario.recreate()
        await("نمای کلی")
        // A successful refresh stores a new refresh token, so waiting for the token to change
        // proves that the refresh happened.
        screen.waitUntil(15_000) { repository.credentials()!!.ownerRefreshToken != before.ownerRefreshToken }
        // After the refresh settles, the overview must still be showing rather than the sign-in
        // screen.
        screen.waitForIdle()
        assertTrue(shows("نمای کلی"))

        // Signed out elsewhere: the stored refresh token is refused from now on.
        runBlocking { ApiProvider.api.logout(RefreshBody(repository.credentials()!!.ownerRefreshToken!!)) }
        // After the server-side logout the stored refresh token is refused, so this start must
        // land on sign-in instead of the overview.
        screen.activityRule.scenario.recreate()
        await("ورود")
        assertFalse(shows("نمای کلی"))
    }

    @Test
    fun logoutKeepsThisPhoneConnected() {
        server.createOwner(email, password)
        reopenConnected()
        await("تنظیمات")
        screen.onNodeWithText("تنظیمات").performClick()
        val before = repository.credentials()!!
        click("خروج از حساب")
        await("از حساب خارج شدید. برای ادامه دوباره وارد شوید.")
        // Logout must revoke the refresh token on the server, so using it again gets HTTP 401.
        val refused = runCatching { runBlocking { ApiProvider.api.refresh(RefreshBody(before.ownerRefreshToken!!)) } }
        assertEquals(401, (refused.exceptionOrNull() as HttpException).code())
        val stored = repository.credentials()!!
        // Only the owner's tokens are cleared; the device stays enrolled and active on the server.
        assertNull(stored.ownerAccessToken)
        assertNull(stored.ownerRefreshToken)
        assertTrue(server.devices(email).single().active)

        signIn(password)
        await("نمای کلی")
        // Signing in again keeps the same device id, so no new enrollment takes place.
        assertEquals(stored.id, repository.credentials()!!.id)
        assertNotNull(repository.credentials()!!.ownerAccessToken)
    }

    @Test
    fun disconnectFailureShowsErrorAndWithdrawingConsentDisconnects() {
        server.createOwner(email, password)
        // Schedules the background jobs directly, as a connected phone would have them, so the
        // test can check that they survive a failed disconnect.
        scheduleHeartbeat(context)
        scheduleCommandPolling(context)
        scheduleHeartbeatWatchdog(context)
        reopenConnected()
        await("تنظیمات")
        screen.onNodeWithText("تنظیمات").performClick()
        // The disconnect request is refused with 500, so the device, the consent flag and the
        // heartbeat job must all stay as they were.
        server.refuse("disconnect", 500)
        click("قطع اتصال این گوشی")
        await("قطع اتصال انجام نشد. دوباره تلاش کنید.")
        assertTrue(server.devices(email).single().active)
        assertTrue(consent.getBoolean("owner_consent_v1", false))
        assertFalse(work("lostguard-heartbeat").single().isFinished)

        // Withdrawing consent must deactivate the device, remove the consent key rather than set
        // it false, clear the credentials, cancel both jobs and remove the watchdog alarm.
        click("پس گرفتن رضایت")
        await("موافقم")
        assertFalse(server.devices(email).single().active)
        assertFalse(consent.contains("owner_consent_v1"))
        assertNull(repository.credentials())
        assertEquals(listOf(WorkInfo.State.CANCELLED), work("lostguard-heartbeat"))
        assertEquals(listOf(WorkInfo.State.CANCELLED), work("lostguard-command-poll"))
        assertTrue(watchdogs().isEmpty())
    }
}
