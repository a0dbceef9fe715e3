package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import sbs.bluetech.lostguard.data.DeviceCredentials
import sbs.bluetech.lostguard.data.LostGuardRepository
import stubs.host.AndroidHost

/** What the background-job tests share: the phone's context, an enrolled device and Android running due work. */
internal object JobHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val server get() = AndroidHost.server
    val repository get() = LostGuardRepository(context)

    /** A new owner connects this phone through the app's repository, which stores the credentials. */
    fun enrol(): DeviceCredentials = runBlocking {
        val email = "jobs-${System.nanoTime()}@lostguard.test"
        server.createOwner(email, "guard-pass-1")
        repository.connectDevice(repository.login(email, "guard-pass-1"), "phone")
    }

    fun grant(vararg permissions: String) = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(*permissions)

    /** Android's LocationManager has this fix, which the fused-location stand-in answers with. */
    fun giveFix(latitude: Double, longitude: Double) {
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    fun infos(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()

    /** Android runs the one-time work with [tag] that is due (constraints and delay met); this waits until each run ends. */
    fun runDue(tag: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val due = infos(tag).filter { it.periodicityInfo == null && !it.state.isFinished }
        due.forEach {
            driver.setAllConstraintsMet(it.id)
            if (it.initialDelayMillis > 0) driver.setInitialDelayMet(it.id)
        }
        until("work $tag ran") {
            due.all { before ->
                val now = WorkManager.getInstance(context).getWorkInfoById(before.id).get()!!
                now.state.isFinished || now.state == WorkInfo.State.ENQUEUED && now.runAttemptCount > before.runAttemptCount
            }
        }
    }

    fun until(what: String, seconds: Int = 20, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting until $what")
    }
}
