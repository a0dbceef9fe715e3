// Starts the app as Android would, under Robolectric: the server stand-in with a new owner account,
// the keystore stand-in, LostGuardApplication, WorkManager as the platform's start-up initialises it,
// then MainActivity; prints what its first screen shows. Run: mvn test -Dtest=AppStart (see README).
package stubs.host

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sbs.bluetech.lostguard.MainActivity
import stubs.keystore.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val screen = createAndroidComposeRule<MainActivity>()
    private val host = object : ExternalResource() {
        override fun before() {
            AndroidHost.server
            AndroidKeyStoreStub.install()
            WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        }
    }

    /**
     * The host rule is the outer one, so the server, keystore provider and WorkManager are set up
     * before the compose rule launches MainActivity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(screen)

    @Test
    fun start() {
        val server = AndroidHost.server
        val password = "guard-" + System.nanoTime().toString(36)
        server.createOwner("owner@lostguard.test", password)
        println("Server stand-in: ${server.origin}; owner account: owner@lostguard.test / $password")
        screen.waitForIdle()
        println("First screen:")
        print(screen.onRoot().fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        val text = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty()).joinToString(" ")
        val label = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
        val kind = when {
            SemanticsActions.SetText in node.config -> "[field] "
            SemanticsActions.OnClick in node.config -> "[button] "
            else -> ""
        }
        if (text.isNotBlank() || label.isNotBlank()) println("  $kind${listOf(label, text).filter { it.isNotBlank() }.joinToString(": ")}")
        node.children.forEach(::print)
    }
}
