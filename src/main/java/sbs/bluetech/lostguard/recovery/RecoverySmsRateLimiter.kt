/*
 * Keeps a sliding window of accepted SMS trigger timestamps, stored as strings in private shared
 * preferences, and rejects a trigger once the window holds RecoveryPolicy's maximum.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context

/** At most 5 emergency SMS triggers in 15 minutes. */
internal class RecoverySmsRateLimiter(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun accept(now: Long = System.currentTimeMillis()): Boolean {
        // The lock is on the class, because execute creates a new instance for every call.
        synchronized(RecoverySmsRateLimiter::class.java) {
            val window = now - RecoveryPolicy.smsTriggerWindowSeconds * 1_000L
            // Entries that cannot be parsed, and entries older than the window, are dropped here
            // and pruned on the next write.
            val previous = preferences.getStringSet(TimestampsKey, emptySet()).orEmpty()
                .mapNotNull { it.toLongOrNull() }
                .filter { it >= window }
            // A rejected trigger is not recorded, so repeated blocked attempts do not extend the
            // lockout.
            if (previous.size >= RecoveryPolicy.maxSmsTriggersPerWindow) {
                preferences.edit().putStringSet(TimestampsKey, previous.map { it.toString() }.toSet()).commit()
                return false
            }
            // The result of commit is returned, so a failed write counts as a rejection. Two
            // triggers in the same millisecond collapse into one set entry.
            return preferences.edit()
                .putStringSet(TimestampsKey, (previous + now).map { it.toString() }.toSet())
                .commit()
        }
    }

    private companion object {
        const val PreferencesName = "lostguard_sms_recovery_rate"
        const val TimestampsKey = "trigger_timestamps_v1"
    }
}
