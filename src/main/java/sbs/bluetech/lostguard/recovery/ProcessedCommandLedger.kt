/*
 * Keeps the outcome of each completed command in private shared preferences so find can return it
 * for a command ID. Each outcome is encoded under its own key, and a string-set index lists the
 * stored IDs. record commits the entry first, then rebuilds the index, keeping only the MaxEntries
 * newest by completion time and deleting the others. All three methods lock on the instance, so
 * one call's read-modify-write of the index cannot interleave with another's.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.content.SharedPreferences

/** Ledger of completed command outcomes, bounded to the newest entries. */
class ProcessedCommandLedger(context: Context) {
    private val preferences =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    /** Returns the persisted completed outcome, or null when none is recorded. */
    @Synchronized
    fun find(commandId: String): DeviceCommandOutcome? =
        CommandOutcomeCodec.decode(preferences.getString(entryKey(commandId), null))
            ?.toDeviceOutcome()

    /** Persists the outcome and prunes the index to the newest entries. */
    @Synchronized
    fun record(commandId: String, outcome: DeviceCommandOutcome) {
        val entry = PersistedCommandOutcome(
            completedAtMillis = System.currentTimeMillis(),
            success = outcome.success,
            resultJson = outcome.resultJson,
            failureCode = outcome.failureCode,
            failureMessage = outcome.failureMessage,
        )
        // commit writes synchronously and reports failure, and the exception tells the caller the
        // outcome was not saved.
        val wroteEntry = preferences.edit()
            .putString(entryKey(commandId), CommandOutcomeCodec.encode(entry))
            .commit()
        if (!wroteEntry) {
            throw IllegalStateException("Could not persist completed command outcome")
        }

        // Android forbids modifying the set returned by getStringSet, so it is copied before the
        // new ID is added.
        val ids = (preferences.getStringSet(IndexKey, emptySet()) ?: emptySet()).toMutableSet()
        ids += commandId
        // Entries that cannot be decoded sort as oldest.
        val completedAt = ids.associateWith { id ->
            CommandOutcomeCodec.decode(preferences.getString(entryKey(id), null))?.completedAtMillis
                ?: Long.MIN_VALUE
        }
        // With 100 indexed IDs plus a new one, 101 are ranked and only the oldest is dropped; the
        // new entry, stamped with the current time, normally survives.
        val retained = retainNewest(completedAt)
        val prune = preferences.edit().putStringSet(IndexKey, retained)
        (ids - retained).forEach { prune.remove(entryKey(it)) }
        // The index update and the removal of pruned entries are saved together in this one
        // commit.
        if (!prune.commit()) {
            throw IllegalStateException("Could not update completed command index")
        }
    }

    /** Clears all entries. */
    @Synchronized
    fun clear() {
        preferences.edit().clear().commit()
    }

    companion object {
        const val MaxEntries = 100
        private const val PreferencesName = "lostguard-processed-commands"
        private const val IndexKey = "command-ids"
        private const val EntryPrefix = "command-"

        /**
         * Sorts by timestamp descending and keeps the first MaxEntries keys; the stable sort
         * leaves equal timestamps in the map's order.
         */
        internal fun retainNewest(entries: Map<String, Long>): Set<String> =
            entries.entries.sortedByDescending { it.value }.take(MaxEntries).mapTo(mutableSetOf()) { it.key }

        private fun entryKey(commandId: String) = EntryPrefix + commandId
    }
}
