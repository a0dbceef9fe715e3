/*
 * Queues APP_START telemetry with the version name at process start, and installs a crash handler
 * that queues APP_CRASH before passing the error to the previous handler.
 */
package sbs.bluetech.lostguard

import android.app.Application
import sbs.bluetech.lostguard.data.ReliableOutbox

class LostGuardApplication : Application() {
    override fun onCreate() {
        super.onCreate(); val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The crash record keeps at most 12 frames as class.method:line joined by |; runCatching
        // stops an outbox failure from hiding the crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { val stack = error.stackTrace.take(12).joinToString("|") { "${it.className}.${it.methodName}:${it.lineNumber}" }; ReliableOutbox(this).enqueueTelemetry("APP_CRASH", "ERROR", "UNCAUGHT_EXCEPTION", error.javaClass.simpleName.uppercase().take(80), detail = stack) }
            previous?.uncaughtException(thread, error)
        }
        ReliableOutbox(this).enqueueTelemetry("APP_START", component = "APPLICATION", detail = BuildConfig.VERSION_NAME)
    }
}
