/*
 * Stores the owner's consent to periodic tracking and the tracking interval last applied, in one
 * private preferences file. hasDecision tells "never chosen" apart from "chosen off", and
 * syncFromServer depends on that difference when it merges the server's setting. Writes use apply,
 * so they are asynchronous but are visible to reads in this process right away.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context

object PeriodicTrackingConsent {
    /**
     * Reports true once any value has been stored, whether true or false.
     */
    fun hasDecision(context: Context): Boolean =
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).contains(Enabled)

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).getBoolean(Enabled, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(Enabled, enabled)
            .apply()
    }

    /**
     * Adopt the server's enablement decision. Remote false is treated as authoritative; remote
     * true only turns tracking on when this device has no local decision, so a local opt-out is kept.
     */
    fun syncFromServer(context: Context, serverEnabled: Boolean): Boolean {
        // Example: with no stored value, server true stores true and returns true. With a stored
        // false, server true returns false.
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        if (!serverEnabled) {
            // With no local decision, nothing is written, so hasDecision stays false.
            if (preferences.contains(Enabled)) preferences.edit().putBoolean(Enabled, false).apply()
            return false
        }
        if (!preferences.contains(Enabled)) preferences.edit().putBoolean(Enabled, true).apply()
        return preferences.getBoolean(Enabled, false)
    }

    /**
     * Defaults to 15 minutes when no interval has been stored.
     */
    fun appliedIntervalMinutes(context: Context): Int =
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .getInt(AppliedIntervalMinutes, 15)

    fun setAppliedIntervalMinutes(context: Context, minutes: Int) {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putInt(AppliedIntervalMinutes, minutes)
            .apply()
    }

    /**
     * Also removes the decision, so a later server true turns tracking on again.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private const val Preferences = "lostguard_periodic_tracking"

    private const val Enabled = "owner_opt_in_v1"

    private const val AppliedIntervalMinutes = "applied_interval_minutes_v1"
}
