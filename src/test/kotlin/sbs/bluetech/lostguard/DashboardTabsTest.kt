/*
 * Drives MainActivity under Robolectric against the AndroidHost rule and its server. Each test
 * signs in a fresh owner and connects the phone before checking the Overview, location timeline
 * and Support tabs. The rule chain sets the host up before the Compose rule launches the activity.
 * Tests then read server state back through the host to confirm what the UI sent. Because network
 * calls finish asynchronously, waiting is done by polling the semantics tree for a text.
 */
package sbs.bluetech.lostguard

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sbs.bluetech.lostguard.data.ReliableOutbox
import sbs.bluetech.lostguard.recovery.OutboxFlushWorker
import sbs.bluetech.lostguard.security.LostGuardDeviceAdminReceiver
import stubs.host.AndroidHost

/** The Overview, Timeline and Support tabs, driven from a freshly connected phone. */
@RunWith(RobolectricTestRunner::class)
class DashboardTabsTest {
    private val screen = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule wraps the Compose rule, so AndroidHost's setup runs before MainActivity
     * starts and its teardown runs after the activity closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AndroidHost.rule()).around(screen)
    /**
     * This is a getter, so each access reads the host's current server instead of one captured
     * when the test instance was built.
     */
    private val server get() = AndroidHost.server

    /**
     * Polls for up to ten seconds until at least one node shows the text, or contains it when
     * substring is true. On timeout waitUntil throws and the test fails.
     */
    private fun waitFor(text: String, substring: Boolean = false) = screen.waitUntil(10_000) {
        screen.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * System.nanoTime makes the email unique per call, so each test's owner starts with no
     * devices. The password matches the one typed in connect.
     */
    private fun newOwner() = server.createOwner("o${System.nanoTime()}@lostguard.test", "secret-pass")

    /** Consent, sign-in and connect as the owner would; returns the device id. */
    private fun connect(email: String = newOwner().email): String {
        // Agrees on the consent screen before signing in, as a fresh install does.
        screen.onNodeWithText("موافقم").performClick()
        screen.onNodeWithText("ایمیل").performTextInput(email)
        screen.onNodeWithText("رمز عبور").performTextInput("secret-pass")
        screen.onNodeWithText("ورود").performClick()
        waitFor("نام این گوشی")
        screen.onNodeWithText("نام این گوشی").performTextInput("Pixel")
        screen.onNodeWithText("اتصال گوشی").performClick()
        // The Overview tab label shows once the phone is linked.
        waitFor("نمای کلی")
        // single() fails the test unless exactly one device is registered for this owner.
        return server.devices(email).single().id
    }

    @Test
    fun overviewShowsStatusPlanChecksAdminReferralAndUpdate() {
        val owner = newOwner()
        // The plan and a newer app version are set before connecting so the first dashboard load
        // already sees them. VERSION_CODE + 1 makes the published version newer than the running
        // build.
        server.setPlan(owner.email, "FAMILY_GUARD", "Family Guard", scope = "FAMILY")
        server.publishAppVersion(BuildConfig.VERSION_CODE + 1, "9.9.9")
        val id = connect(owner.email)
        waitFor("حالت گم‌شده: خاموش")
        waitFor("کانال فرمان: کانال فرمان آماده است")
        // Lost mode is switched on only on the server. The screen keeps showing it off until the
        // refresh triggered below.
        server.setLostMode(id, true)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val admin = ComponentName(context, LostGuardDeviceAdminReceiver::class.java)
        screen.onNodeWithText("فعال کردن مدیر دستگاه").performScrollTo().performClick()
        // The button starts an activity rather than changing state. Robolectric records that
        // activity, and the test checks it is the add-admin request naming the app's receiver.
        val addAdmin = shadowOf(screen.activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.action)
        assertEquals(admin, addAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        // Marks the receiver active through the shadow, as the system would after the user
        // accepted the dialog.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        // Leaving and coming back sends a new heartbeat and reads the Device Admin state again.
        screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("حالت گم‌شده: روشن")
        screen.onNodeWithText("طرح: Family Guard · Guard · Family").assertIsDisplayed()
        screen.onNodeWithText("بررسی اتصال").performScrollTo().performClick()
        // The connection check queues a PING and a GET_LOCATION command, and both still read
        // QUEUED.
        waitFor("وضعیت: QUEUED · پینگ: QUEUED · موقعیت: QUEUED")
        // Compared as a set, so the order the two commands were created in does not matter.
        assertEquals(setOf("PING", "GET_LOCATION"), server.commands(id).map { it.type }.toSet())
        screen.onNodeWithText("مدیر دستگاه: فعال").performScrollTo()
        screen.onNodeWithText("اجرای خودکار: نامشخص").performScrollTo()
        waitFor("کد دعوت: ${owner.referralCode}")
        // A new owner has zero successful invites, five remaining and zero gift days.
        screen.onNodeWithText("دعوت‌های موفق: 0 · باقی‌مانده: 5 · روزهای هدیه: 0").performScrollTo()
        waitFor("نسخه تازه 9.9.9 آماده است.")
        screen.onNodeWithText("غیرفعال کردن مدیر دستگاه").performScrollTo().performClick()
        // After deactivation the status line flips back to inactive.
        screen.onNodeWithText("مدیر دستگاه: غیرفعال").performScrollTo()
    }

    @Test
    fun timelineFiltersByRangeAndAsksForAFreshFix() {
        val id = connect()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Truncated to whole seconds so the ISO timestamps handed to the outbox carry no
        // fractional part.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        // Two fixes, ten and three days old, are queued locally. Running the flush worker directly
        // sends them to the server without waiting on WorkManager.
        ReliableOutbox(context).apply {
            enqueueLocation(35.1, 51.1, 12f, now.minus(10, ChronoUnit.DAYS).toString(), "GPS")
            enqueueLocation(35.2, 51.2, 8f, now.minus(3, ChronoUnit.DAYS).toString(), "GPS")
        }
        runBlocking { TestListenableWorkerBuilder<OutboxFlushWorker>(context).build().doWork() }
        assertEquals(2, server.locations(id).size)

        screen.onNodeWithText("موقعیت").performClick()
        waitFor("35.2, 51.2", substring = true)
        // Each row's texts are joined, and only the part after the first newline (coordinates and
        // accuracy) is compared. The older fix is listed first.
        val rows = screen.onAllNodesWithText("(دقت", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("35.1, 51.1 (دقت 12 متر)", "35.2, 51.2 (دقت 8 متر)"), rows.map { it.substringAfter('\n') })
        // The seven-day range drops the ten-day-old fix but keeps the three-day-old one. The
        // 24-hour range then leaves neither, so the empty-range message appears.
        screen.onNodeWithText("۷ روز").performClick()
        screen.onNodeWithText("35.2, 51.2 (دقت 8 متر)", substring = true).assertIsDisplayed()
        assertTrue(screen.onAllNodesWithText("35.1, 51.1", substring = true).fetchSemanticsNodes().isEmpty())
        screen.onNodeWithText("۲۴ ساعت").performClick()
        screen.onNodeWithText("در این بازه موقعیتی ثبت نشده است.").assertIsDisplayed()

        // Asking for a fresh fix must add a GET_LOCATION command on the server.
        screen.onNodeWithText("درخواست موقعیت تازه").performClick()
        waitFor("درخواست موقعیت تازه ثبت شد.")
        assertTrue(server.commands(id).any { it.type == "GET_LOCATION" })
    }

    @Test
    fun supportTicketIsListedOpenedAndAnswered() {
        connect()
        screen.onNodeWithText("پشتیبانی").performClick()
        // The empty-list message confirms the new owner has no tickets before one is filed.
        waitFor("هنوز درخواستی ندارید.")
        screen.onNodeWithText("موضوع").performTextInput("گوشی پیدا نمی‌شود")
        screen.onNodeWithText("پیام").performTextInput("موقعیت تازه نمی‌آید")
        screen.onNodeWithText("ثبت درخواست").performClick()
        waitFor("درخواست ثبت شد.")
        // The list row shows the subject followed by the ticket's status.
        waitFor("گوشی پیدا نمی‌شود · OPEN")
        screen.onNodeWithText("گوشی پیدا نمی‌شود · OPEN").performScrollTo().performClick()
        // The leading newline matches the message as a later line of a thread entry, not as a
        // field value.
        waitFor("\nموقعیت تازه نمی‌آید", substring = true)
        screen.onNodeWithText("پاسخ").performTextInput("هنوز منتظرم")
        screen.onNodeWithText("ارسال پاسخ").performClick()
        waitFor("\nهنوز منتظرم", substring = true)
    }

    @Test
    fun refusedTicketKeepsTheTypedTextAndSaysSo() {
        connect()
        screen.onNodeWithText("پشتیبانی").performClick()
        waitFor("هنوز درخواستی ندارید.")
        screen.onNodeWithText("موضوع").performTextInput("قفل نشد")
        screen.onNodeWithText("پیام").performTextInput("فرمان قفل کار نکرد")
        // The host answers the tickets request with status 500, so the submission fails.
        server.refuse("tickets", 500)
        screen.onNodeWithText("ثبت درخواست").performClick()
        waitFor("درخواست پشتیبانی ثبت نشد.")
        // Both fields still hold the typed text after the failure, and the list stays empty.
        screen.onNodeWithText("قفل نشد").assertIsDisplayed()
        screen.onNodeWithText("فرمان قفل کار نکرد").assertIsDisplayed()
        screen.onNodeWithText("هنوز درخواستی ندارید.").assertExists()
    }
}
