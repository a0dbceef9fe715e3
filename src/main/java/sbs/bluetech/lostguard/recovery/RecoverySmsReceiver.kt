package sbs.bluetech.lostguard.recovery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts SMS recovery: an incoming text is run only when SMS recovery is provisioned and locally
 * consented to, and the command comes from an allowed sender, is signed (or carries the private
 * code), is fresh and has not been seen before.
 */
class RecoverySmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION || !RecoveryPolicy.smsExecutorEnabled) return
        val appContext = context.applicationContext
        val store = RecoverySecretStore(appContext)
        if (!store.isEnabled() || !store.localConsent()) return
        // A long text arrives as several parts; they are joined in order per sender.
        val bodies = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy({ it.originatingAddress }, { it.messageBody.orEmpty() })
            .mapValues { (_, parts) -> parts.joinToString("") }
        // A negative index means Android did not name the SIM, and the reply uses the default one.
        val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
        // Execution may wait for the network and a location fix, so it runs off the main thread
        // while the broadcast is kept alive.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                bodies.forEach { (sender, body) -> handle(appContext, store, sender, body, subscriptionId) }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handle(
        context: Context,
        store: RecoverySecretStore,
        sender: String?,
        body: String,
        subscriptionId: Int,
    ) {
        // Texts that are not recovery commands are left alone and not logged.
        val command = RecoveryProtocol.parse(body)?.copy(sender = sender, subscriptionId = subscriptionId)
            ?: return
        val identity = RecoveryProtocol.commandIdentity(body, sender)
        val events = RecoveryCommandEventStore(context)
        events.record(identity, RecoveryCommandState.RECEIVED)
        val secret = store.readSecret()
        // The nonce is remembered only once sender and signature check out, so forged texts cannot
        // push real nonces out of the replay store.
        val rejection = when {
            !RecoveryProtocol.senderAllowed(sender, store.allowedSenders()) -> "SENDER_NOT_ALLOWED"
            !RecoveryProtocol.hasValidSignature(command, secret) &&
                !RecoveryProtocol.hasValidPrivateCode(command, secret) -> "INVALID_SIGNATURE"
            !RecoveryProtocol.isFresh(command, Instant.now(), RecoveryPolicy.freshnessWindowSeconds) -> "STALE_COMMAND"
            !RecoveryReplayStore(context, RecoveryPolicy.nonceCapacity).accept(command.nonce) -> "REPLAYED_COMMAND"
            else -> null
        }
        if (rejection != null) {
            events.record(identity, RecoveryCommandState.FAILED, rejection)
            return
        }
        events.record(identity, RecoveryCommandState.AUTHENTICATED)
        if (command.command == "LOCATE") events.record(identity, RecoveryCommandState.LOCATING)
        val outcome = runCatching { RecoverySmsExecutor.execute(context, command, store) }.getOrElse { error ->
            events.record(identity, RecoveryCommandState.FAILED, error.javaClass.simpleName.uppercase().take(80))
            return
        }
        if (!outcome.success) {
            events.record(identity, RecoveryCommandState.FAILED, outcome.failureCode)
            return
        }
        // Only LOCATE reports how its fix went out: over the internet, or by SMS, which becomes
        // SMS_SENT once the reply was handed to Android.
        if (command.command == "LOCATE") {
            val json = outcome.resultJson.orEmpty()
            events.record(identity, RecoveryCommandState.LOCATION_AVAILABLE)
            if ("\"delivery\":\"INTERNET_DELIVERED\"" in json) {
                events.record(identity, RecoveryCommandState.INTERNET_DELIVERED)
            } else {
                events.record(identity, RecoveryCommandState.SMS_FALLBACK)
                if ("\"delivery\":\"SMS_SENT\"" in json) events.record(identity, RecoveryCommandState.SMS_SENT)
            }
        }
    }
}
