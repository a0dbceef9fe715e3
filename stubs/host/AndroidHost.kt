// Stands in for what Android does for the app at process start: the server stand-in runs on this
// machine's loopback with BuildConfig's origin pointed at it, Android's "AndroidKeyStore" provider is
// installed, and WorkManager is initialised (with its test driver, so tests run due work themselves).
package stubs.host

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub
import stubs.server.LostGuardServerStub

object AndroidHost {
    val server: LostGuardServerStub by lazy {
        LostGuardServerStub().also {
            it.start()
            System.setProperty("lostguard.origin", it.origin)
        }
    }

    fun boot(context: Context): LostGuardServerStub {
        AndroidKeyStoreStub.install()
        // A bound system service, such as the permission controller that revokeSelfPermissionsOnKill
        // binds to, answers with a binder; Robolectric's default of none makes the platform throw.
        shadowOf(context.applicationContext as Application)
            .setComponentNameAndServiceForBindService(ComponentName("android", "BoundService"), Binder())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return server
    }

    /** Boots the host before the rules inside it (an activity launch) and the test run. */
    fun rule(): TestRule = object : ExternalResource() {
        override fun before() {
            restartComposeMainDispatcher()
            boot(ApplicationProvider.getApplicationContext())
        }
    }

    /**
     * Robolectric empties the main looper between tests. A callback that Compose's one main
     * dispatcher posted as the last test ended (a state written when a socket closed late) is lost,
     * and the dispatcher, still marked as scheduled, would never run again in this JVM, nor would
     * the global snapshot's apply notifications. Each test clears the marks and lets it run.
     */
    private fun restartComposeMainDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}
