/*
 * Appends each recovery command state change as a JSON object to an array stored as one preference
 * string, capping the log at the newest MaxEvents entries. Command IDs are cut to 64 characters
 * and reasons to 120.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Keeps a bounded log of recovery command state transitions. */
class RecoveryCommandEventStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("lostguard_recovery_events", Context.MODE_PRIVATE)

    @Synchronized
    fun record(commandId: String, state: RecoveryCommandState, reason: String? = null) {
        // Missing or unparseable stored JSON restarts the log as empty instead of failing.
        val events = runCatching {
            val array = JSONArray(preferences.getString(Key, "[]"))
            (0 until array.length()).map(array::getJSONObject)
        }.getOrDefault(emptyList())
        val event = JSONObject()
            .put("command_id", commandId.take(64))
            .put("state", state.name)
            .put("at", System.currentTimeMillis())
        if (reason != null) event.put("reason", reason.take(120))
        val bounded = JSONArray()
        (events + event).takeLast(MaxEvents).forEach(bounded::put)
        // apply saves in the background, so a failed write is not reported.
        preferences.edit().putString(Key, bounded.toString()).apply()
    }

    fun clear() {
        preferences.edit().remove(Key).apply()
    }

    private companion object {
        const val Key = "events_v1"
        const val MaxEvents = 100
    }
}
