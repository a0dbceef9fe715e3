/*
 * Drives the Settings tab through Compose UI tests on Robolectric. Each test first takes the owner
 * through consent, sign-in and connecting the phone against the host's server. It then checks what
 * the screen shows and what reached the server or the local stores. Server state that a test needs
 * before the tab loads is set in connect's callback, which runs after the device is registered and
 * before the Settings tab is opened.
 */
package sbs.bluetech.lostguard

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import sbs.bluetech.lostguard.recovery.LostModeController
import sbs.bluetech.lostguard.recovery.PeriodicTrackingConsent
import sbs.bluetech.lostguard.recovery.RecoveryRingtone
import stubs.host.AndroidHost

/** The Settings tab, from a freshly connected phone. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private val screen = createAndroidComposeRule<MainActivity>()
    /**
     * AndroidHost's rule is the outer rule, so it is applied around the activity rule: it is set
     * up before MainActivity launches and torn down after the activity closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AndroidHost.rule()).around(screen)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server get() = AndroidHost.server
    /**
     * The nanoTime suffix gives each test its own owner account, so server.devices(email).single()
     * sees only this test's phone.
     */
    private val email = "s${System.nanoTime()}@lostguard.test"

    /**
     * Waits up to 10 seconds for at least one node with this text. With substring = true, a node
     * only has to contain the text, which suits messages whose tail varies.
     */
    private fun await(text: String, substring: Boolean = false) = screen.waitUntil(10_000) {
        screen.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * performScrollTo brings the node into view before it is clicked, since the Settings controls
     * can sit below the visible area.
     */
    private fun click(text: String) = screen.onNodeWithText(text).performScrollTo().performClick()
    /**
     * performTextReplacement clears the field first, so the field ends up holding exactly the
     * given text even if it already had a value.
     */
    private fun type(label: String, text: String) = screen.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun signIn() {
        type("ایمیل", email)
        type("رمز عبور", "secret-pass")
        click("ورود")
    }

    /** Consent, sign-in and connect as the owner would, then opens Settings; returns the device id. */
    private fun connect(beforeSettings: (String) -> Unit = {}): String {
        server.createOwner(email, "secret-pass")
        // The first screen is the consent screen, so its button is clicked before any credentials
        // are typed.
        click("موافقم")
        signIn()
        await("نام این گوشی")
        type("نام این گوشی", "Pixel")
        click("اتصال گوشی")
        await("نمای کلی")
        // beforeSettings gets the new device id before the Settings tab is clicked, so whatever
        // server state it sets is what the tab loads. single() fails unless the account has
        // exactly one device.
        return server.devices(email).single().id.also(beforeSettings).also { screen.onNodeWithText("تنظیمات").performClick() }
    }

    @Test
    fun trackingPolicyIsShownAndSaved() {
        val id = connect { server.setTrackingPolicy(it, enabled = false, intervalMinutes = 20) }
        // The server starts with tracking off at 20 minutes; seeing "20" shows the tab loaded that
        // interval before the test edits it.
        await("20")
        click("ردیابی منظم موقعیت")
        type("فاصله ردیابی (دقیقه)", "30")
        click("ذخیره ردیابی")
        await("سیاست ردیابی ذخیره شد.")
        val policy = server.devices(email).single { it.id == id }.policy
        // Saving must turn tracking on, store 30 minutes and record a consent time on the server,
        // and it must also turn on the local periodic-tracking consent.
        assertTrue(policy.enabled && policy.intervalMinutes == 30 && policy.consentedAt != null)
        assertTrue(PeriodicTrackingConsent.isEnabled(context))
    }

    @Test
    fun trackingSaveSendsNothingWhenThePolicyDidNotLoad() {
        val id = connect {
            server.setTrackingPolicy(it, enabled = true, intervalMinutes = 20, flexMinutes = 15)
            // The tracking-policy request is refused with 503, so the tab's load fails; the policy
            // set just before is the one that must stay unchanged.
            server.refuse("tracking-policy", 503)
        }
        val before = server.devices(email).single { it.id == id }.policy
        await("سیاست ردیابی دریافت نشد.")
        click("ذخیره ردیابی")
        await("ذخیره سیاست ردیابی انجام نشد.")
        // Comparing the whole policy, flexMinutes included, shows that the failed load led to no
        // write at all.
        assertEquals(before, server.devices(email).single { it.id == id }.policy)
    }

    @Test
    fun biometricSwitchKeepsTheSignInForFingerprintSignIn() {
        connect()
        click("قفل با اثر انگشت")
        // Lets the biometric prompt appear before the shadow completes its current session.
        screen.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("ورود بیومتریک فعال شد.")
        click("خروج از حساب")
        await("از حساب خارج شدید. برای ادامه دوباره وارد شوید.")
        // Right after the switch is turned on, signing out does not yet offer fingerprint sign-in.
        // It is offered only after a password sign-in followed by another sign-out.
        assertTrue(screen.onAllNodesWithText("ورود با اثر انگشت").fetchSemanticsNodes().isEmpty())
        signIn()
        await("نمای کلی")
        screen.onNodeWithText("تنظیمات").performClick()
        click("خروج از حساب")
        await("ورود با اثر انگشت")
        click("ورود با اثر انگشت")
        screen.waitForIdle()
        // Completing the prompt alone signs the owner back in, with no password typed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("نمای کلی")
    }

    @Test
    fun ringtoneIsPickedAndTestRingQueued() {
        val id = connect()
        click("انتخاب زنگ")
        // The button must have started the system ringtone picker for a result; the shadow records
        // that intent.
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val picked = Uri.parse("content://media/internal/audio/media/7")
        // Sends a picked URI back as the picker's result, and the app must store it in
        // RecoveryRingtone.
        shadowOf(screen.activity).receiveResult(
            picker.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked),
        )
        assertEquals(picked, RecoveryRingtone.selectedUri(context))
        await("زنگ بازیابی: زنگ انتخاب‌شده")
        click("آزمایش زنگ")
        await("فرمان زنگ آزمایشی فرستاده شد.")
        // The test ring is a RING command queued on the server for this device.
        assertTrue(server.commands(id).any { it.type == "RING" })
    }

    @Test
    fun lostModeContactMessageIsSaved() {
        connect()
        type("پیام تماس", "لطفاً با ۰۹۱۲۰۰۰۰۰۰۰ تماس بگیرید")
        click("ذخیره پیام تماس")
        await("پیام تماس ذخیره شد.")
        assertEquals("لطفاً با ۰۹۱۲۰۰۰۰۰۰۰ تماس بگیرید", LostModeController.contactMessage(context))
    }

    @Test
    fun smsRecoverySyncsTheConfigAndCopiesAOneTimeText() {
        // Grants RECEIVE_SMS on the application, so any permission check the app makes for it
        // passes.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECEIVE_SMS)
        connect { server.setSmsRecoveryConfig(it, true, listOf("+989121112233"), listOf("+989354445566")) }
        click("بازیابی با پیامک")
        await("فرستندگان مجاز: +989121112233")
        await("گیرندگان امن: +989354445566")
        click("ساخت پیامک بازیابی")
        await("PING message copied; expires ", substring = true)
        // Reads the text the app placed on the clipboard.
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("LG1O PING "))
        // The fifth space-separated token of the copied text is read as epoch seconds. The status
        // must show that same Instant, so the two agree to the second.
        await("PING message copied; expires ${Instant.ofEpochSecond(copied.split(' ')[4].toLong())}.")
    }

    @Test
    fun smsTextWhileRecoveryIsOffAsksToEnableItOnTheWebsite() {
        connect()
        click("ساخت پیامک بازیابی")
        // No SMS config was set on the server, so recovery is off and the button shows this error
        // instead of copying.
        await("Could not generate. Enable SMS recovery on the website first.")
    }

    @Test
    fun networkLockGuideListsItsSections() {
        connect()
        // onNodeWithText fails when no node matches, so scrolling to each heading checks that
        // every section exists.
        listOf("راهنمای قفل شبکه", "مدیر دستگاه", "اجرای خودکار", "اعلان‌ها", "موقعیت در همه زمان‌ها")
            .forEach { screen.onNodeWithText(it).performScrollTo() }
    }

    @Test
    fun disconnectThisPhoneReturnsToConsent() {
        connect()
        click("قطع اتصال این گوشی")
        await("موافقم")
        // Disconnecting must also mark the device inactive on the server, not only return to the
        // consent screen.
        assertFalse(server.devices(email).single().active)
    }
}
