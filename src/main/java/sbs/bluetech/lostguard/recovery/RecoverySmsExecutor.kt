/*
 * Handles one parsed recovery SMS command: it checks the RECEIVE_SMS permission, then a persisted
 * rate limit, then the stored secret, and only after all three pass does it run the matching
 * device action. It then may send a reply, built by RecoveryProtocol from the secret and a short
 * payload, to every destination the store returns. The reply is skipped when a LOCATE fix already
 * went out over the internet or when SEND_SMS is not granted. In both of those cases the action's
 * own result is returned unchanged.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import sbs.bluetech.lostguard.data.TelemetryReporter
import java.util.Locale

/**
 * Executes a recovery SMS command and attempts to answer through Android SMS.
 */
internal object RecoverySmsExecutor {
    suspend fun execute(
        context: Context,
        command: SmsCommand,
        store: RecoverySecretStore,
    ): DeviceCommandOutcome {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return failure("RECEIVE_SMS_PERMISSION_REQUIRED", "SMS receiving permission is not granted.")
        }
        // A new limiter is built on each call, but its counts live in shared preferences, so they
        // persist. A trigger is counted as soon as it is accepted, even if the secret check below
        // then fails.
        val limiter = RecoverySmsRateLimiter(context)
        if (!limiter.accept()) {
            return failure("SMS_RATE_LIMITED", "Emergency SMS rate limit reached; try again later.")
        }
        val secret = store.readSecret()
            ?: return failure("SECRET_NOT_CONFIGURED", "Recovery secret is unavailable.")

        val result = when (command.command) {
            "PING" -> DeviceCommandOutcome(true, """{"online":true,"transport":"SMS"}""")
            "RING" -> DeviceCommandExecutor.ring(context)
            "LOST_ON" -> LostModeController.apply(context, true)
            "LOST_OFF" -> LostModeController.apply(context, false)
            "STATUS" -> DeviceCommandExecutor.status(context)
            "LOCATE" -> requestEmergencyLocation(context)
            else -> failure("NOT_IMPLEMENTED_ON_DEVICE", "This SMS command is not available.")
        }
        // This is a substring match on the JSON text, which here picks up the delivery method name
        // that requestEmergencyLocation writes.
        if (command.command == "LOCATE" && result.resultJson?.contains("INTERNET_DELIVERED") == true) {
            // The location already went out over the internet, so no SMS response is sent.
            TelemetryReporter.record(
                context = context,
                eventType = "SMS_RECOVERY_RESPONSE_SUPPRESSED",
                component = "SMS_RECOVERY",
                detail = "receive_only:${command.command}",
            )
            return result
        }
        // If SEND_SMS is unavailable, keep the command result but suppress the response.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            TelemetryReporter.record(
                context = context,
                eventType = "SMS_RECOVERY_RESPONSE_SUPPRESSED",
                component = "SMS_RECOVERY",
                severity = "WARNING",
                code = "SEND_SMS_PERMISSION_REQUIRED",
                detail = command.command,
            )
            // The caller still sees the action's success even though no reply was sent.
            return result
        }
        // A null sender becomes an empty string, and the store decides what destinations that
        // yields.
        val destinations = store.responseDestinations(command.sender.orEmpty())
        // This failure replaces the result of an action that has already run.
        if (destinations.isEmpty()) return failure("UNKNOWN_SENDER", "No temporary sender or configured safe recipient is available.")
        val reply = RecoveryProtocol.buildResponse(
            secret = secret,
            command = command.command,
            status = if (result.success) "OK" else "ERR",
            payload = responsePayload(command.command, result, RecoveryProtocol.nonSensitiveDeviceId(secret)),
        )
        // Using map before any makes every destination get a send attempt; calling any directly
        // would stop at the first success.
        val sent = destinations.map { destination ->
            send(context, destination, reply, command.subscriptionId)
        }.any { it }
        // This is reached only when no destination accepted the message.
        if (!sent) return failure("SMS_SEND_FAILED", "Android could not send the emergency response SMS.")
        // A LOCATE result marked SMS_FALLBACK is rewritten to SMS_SENT; results without that exact
        // text pass through unchanged.
        return result.copy(
            resultJson = result.resultJson?.replace(
                "\"delivery\":\"SMS_FALLBACK\"",
                "\"delivery\":\"SMS_SENT\"",
            ),
        )
    }

    private suspend fun requestEmergencyLocation(context: Context): DeviceCommandOutcome {
        // Prepare transport first so a captured fix can be delivered.
        EmergencyNetworkRecovery.request(context)
        val captured = DeviceCommandExecutor.captureLocationSnapshot(context, emergency = true)
        val snapshot = captured.snapshot
            ?: return failure(captured.failureCode ?: "LOCATION_UNAVAILABLE", captured.failureMessage ?: "Android returned no location fix.")
        // The method name of the delivery ends up in the "delivery" field, which execute inspects
        // afterwards.
        val delivery = LocationDeliveryCoordinator.deliver(context, snapshot)
        // The JSON is assembled by hand with no escaping, so responsePayload reads it back with
        // regexes that match this exact layout.
        val json = buildString {
            append("{")
            append("\"location\":\"${snapshot.latitude},${snapshot.longitude}\",")
            append("\"freshness\":\"${snapshot.freshness}\",")
            append("\"age_seconds\":${snapshot.ageSeconds},")
            append("\"accuracy_meters\":${snapshot.accuracyMeters},")
            append("\"queue_id\":\"${delivery.queueId}\",")
            append("\"delivery\":\"${delivery.method.name}\"")
            append("}")
        }
        return DeviceCommandOutcome(true, json)
    }

    private fun responsePayload(command: String, outcome: DeviceCommandOutcome, deviceId: String): String {
        // The failure code is cut to 16 characters to keep the reply short, and a null code
        // becomes FAILED.
        if (!outcome.success) return outcome.failureCode?.take(16) ?: "FAILED"
        if (command == "LOCATE") {
            val json = outcome.resultJson.orEmpty()
            // For example,
            // {"location":"12.5,-3.25","freshness":"F","age_seconds":40,"accuracy_meters":8.0,...}
            // gives "id,12.5,-3.25,F,40,8.0". The location supplies two comma-separated fields.
            val location = Regex("\\\"location\\\":\\\"([^\\\"]+)\\\"").find(json)?.groupValues?.get(1)
            val freshness = Regex("\\\"freshness\\\":\\\"([^\\\"]+)\\\"").find(json)?.groupValues?.get(1)
            val age = Regex("\\\"age_seconds\\\":(\\d+)").find(json)?.groupValues?.get(1)
            val accuracy = Regex("\\\"accuracy_meters\\\":([0-9.]+)").find(json)?.groupValues?.get(1)
            return listOf(deviceId, location ?: "NA", freshness ?: "UNKNOWN", age ?: "0", accuracy ?: "0").joinToString(",")
        }
        // Successful commands other than LOCATE reply with just OK, and none of their result JSON
        // is included.
        return "OK"
    }

    private fun send(context: Context, destination: String, message: String, subscriptionId: Int?): Boolean {
        return try {
            // A null or negative subscription id falls back to the SmsManager from the system
            // service.
            val manager = if (subscriptionId != null && subscriptionId >= 0) {
                SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
            } else {
                context.getSystemService(SmsManager::class.java)
            } ?: return false
            val parts = manager.divideMessage(message)
            // When divideMessage returns a single part, the message is sent as one plain text.
            if (parts.size == 1) manager.sendTextMessage(destination, null, message, null, null)
            else manager.sendMultipartTextMessage(destination, null, parts, null, null)
            // Returning true means only that the message was handed to SmsManager, since no sent
            // or delivery intents are passed.
            TelemetryReporter.record(
                context = context,
                eventType = "SMS_RECOVERY_RESPONSE_QUEUED",
                component = "SMS_RECOVERY",
                detail = message.substringBefore(' ') + "->" + destination,
            )
            true
        } catch (error: Throwable) {
            TelemetryReporter.record(
                context = context,
                eventType = "SMS_RECOVERY_RESPONSE_FAILED",
                component = "SMS_RECOVERY",
                severity = "ERROR",
                code = error.javaClass.simpleName.uppercase(Locale.ROOT).take(80),
            )
            false
        }
    }

    private fun failure(code: String, message: String): DeviceCommandOutcome =
        DeviceCommandOutcome(false, failureCode = code, failureMessage = message)
}
