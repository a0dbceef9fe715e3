/*
 * Requests a command wake when the wake policy accepts a push message's data; nothing in the
 * message is carried out directly. A new non-blank token is logged as a telemetry event that
 * leaves out the token value.
 */
package sbs.bluetech.lostguard.recovery

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import sbs.bluetech.lostguard.data.SecureDeviceStore
import sbs.bluetech.lostguard.data.TelemetryReporter

/**
 * FCM is treated as an untrusted wake-up hint.
 */
class LostGuardMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Pushes are dropped while no device credentials are stored.
        if (SecureDeviceStore(applicationContext).read() == null) return
        if (PushWakePolicy.shouldWake(message.data)) {
            CommandWakeScheduler.request(applicationContext, CommandWakeSource.FCM_HINT)
        }
    }

    override fun onNewToken(token: String) {
        if (token.isNotBlank()) {
            TelemetryReporter.record(
                applicationContext,
                "FCM_TOKEN_AVAILABLE",
                "PUSH"
            )
        }
    }
}
