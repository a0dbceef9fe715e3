/*
 * Accepts each recovery nonce only once by storing it in private preferences, both as a
 * comma-joined order list used for trimming and as a set used for lookup.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context

internal class RecoveryReplayStore(
    context: Context,
    private val capacity: Int = RecoveryPolicy.nonceCapacity
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "lostguard_sms_recovery_replay",
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun accept(nonce: String): Boolean {
        // A nonce already in the set is rejected before anything is written.
        val seen = preferences.getStringSet(NonceSetKey, emptySet()).orEmpty()
        if (nonce in seen) return false
        // The nonce goes last and only the newest capacity entries are kept, with at least one.
        // For example, capacity 3, order a,b,c and nonce d store b,c,d.
        val ordered = (preferences.getString(NonceOrderKey, "").orEmpty()
            .split(',')
            .filter(String::isNotBlank)
            .filterNot { it == nonce } + nonce)
            .takeLast(capacity.coerceAtLeast(1))
        // Returns the result of commit, so a failed write counts as not accepted.
        return preferences.edit()
            .putString(NonceOrderKey, ordered.joinToString(","))
            .putStringSet(NonceSetKey, ordered.toSet())
            .commit()
    }

    @Synchronized
    fun clear() {
        preferences.edit().clear().commit()
    }

    private companion object {
        const val NonceOrderKey = "nonce_order_v1"
        const val NonceSetKey = "nonce_set_v1"
    }
}
