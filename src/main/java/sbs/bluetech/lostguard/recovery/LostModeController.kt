/*
 * Runs the device's visible Lost Mode: turning it on can force-lock the phone through Device
 * Admin, then posts a persistent lock-screen notification, stores an active flag and starts
 * location tracking. Turning it off cancels the notification and tracking, then clears the flag.
 * All state sits in one private preferences file, which other components read through isActive to
 * decide whether tracking should keep running. restoreVisibleState re-posts the notification
 * without locking, so it can be called whenever the notification may have been lost. Results come
 * back as DeviceCommandOutcome values for the command pipeline.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import sbs.bluetech.lostguard.MainActivity
import sbs.bluetech.lostguard.R
import sbs.bluetech.lostguard.security.DeviceAdminController
import sbs.bluetech.lostguard.security.DeviceAdminLockResult

object LostModeController {
    /**
     * Both branches report through DeviceCommandOutcome, so callers handle on and off the same
     * way.
     */
    fun apply(
        context: Context,
        active: Boolean,
    ): DeviceCommandOutcome = if (active) activate(context) else deactivate(context)

    /**
     * Only re-posts the notification and re-arms tracking. The phone is not locked again, and the
     * outcome of activate is dropped. activate schedules an immediate tracking run, but the next
     * line replaces it (same unique work, REPLACE) with one delayed by five minutes.
     */
    fun restoreVisibleState(context: Context) {
        if (isActive(context)) {
            activate(context, lockDevice = false)
            scheduleLostModeTracking(context, immediate = false)
        }
    }

    fun clear(context: Context) {
        // Also deletes the stored contact message, not just the active flag.
        context.getSystemService(NotificationManager::class.java)?.cancel(NotificationId)
        cancelLostModeTracking(context)
        context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    /**
     * Defaults to false when nothing has been stored yet, so a fresh install is never treated as
     * being in Lost Mode.
     */
    fun isActive(context: Context): Boolean =
        context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getBoolean(ActiveKey, false)

    /**
     * Returns an empty string when no message was saved. activate then falls back to its default
     * text.
     */
    fun contactMessage(context: Context): String =
        context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getString(ContactMessageKey, "")
            .orEmpty()

    /**
     * Trims the message first and then keeps at most 240 characters. For example, "  Call 555  "
     * is saved as "Call 555", and a 300-character message keeps its first 240. Returns the
     * synchronous commit result.
     */
    fun setContactMessage(
        context: Context,
        message: String,
    ): Boolean =
        context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(ContactMessageKey, message.trim().take(240))
            .commit()

    private fun activate(
        context: Context,
        lockDevice: Boolean = true,
    ): DeviceCommandOutcome {
        // This check comes before any locking, so a missing notification permission fails the
        // command without locking the phone.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return failure(
                code = "NOTIFICATION_PERMISSION_REQUIRED",
                message = "Notification permission is required for visible Lost Mode.",
            )
        }

        if (lockDevice) {
            // Every lock result except Locked ends the command with its own failure code, before
            // any notification or state change.
            when (val result = DeviceAdminController(context).lockDevice("lost_mode_on")) {
                DeviceAdminLockResult.Locked -> Unit
                DeviceAdminLockResult.Inactive ->
                    return failure(
                        code = "DEVICE_ADMIN_REQUIRED",
                        message = "Activate Device Admin before enabling Lost Mode.",
                    )
                DeviceAdminLockResult.CapabilityUnavailable ->
                    return failure(
                        code = "DEVICE_ADMIN_UNAVAILABLE",
                        message = "Device Admin force-lock is unavailable on this phone.",
                    )
                is DeviceAdminLockResult.Failed ->
                    return failure(
                        code = "DEVICE_LOCK_FAILED",
                        message = "Lost Mode could not lock the phone: ${result.reason}",
                    )
            }
        }

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return failure(
                code = "NOTIFICATION_UNAVAILABLE",
                message = "Android notification service is unavailable.",
            )
        // Creating a channel that already exists is harmless, so this runs on every activation,
        // including restores.
        val channel = NotificationChannel(
            NotificationChannelId,
            "LostGuard Lost Mode",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Persistent notification shown while Lost Mode is active."
        }
        manager.createNotificationChannel(channel)

        // The notification id also serves as the request code. FLAG_UPDATE_CURRENT lets later
        // activations reuse the same PendingIntent.
        val openApp = PendingIntent.getActivity(
            context,
            NotificationId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A blank or whitespace-only saved message also falls back to this text.
        val message = contactMessage(context).ifBlank {
            "Lost Mode is active. Enable lock-screen notification details to show owner information."
        }
        // Public visibility shows the full text on the lock screen. Ongoing keeps the user from
        // swiping it away, and only-alert-once stops restores from making a sound again.
        val notification = NotificationCompat.Builder(context, NotificationChannelId)
            .setSmallIcon(R.drawable.ic_lostguard)
            .setContentTitle("LostGuard Lost Mode")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        manager.notify(NotificationId, notification)

        // The notification is already showing at this point, so it is removed again if the flag
        // cannot be saved. This keeps what is visible in step with what is stored.
        if (!setActive(context, true)) {
            manager.cancel(NotificationId)
            return failure(
                code = "LOCAL_STATE_WRITE_FAILED",
                message = "Lost Mode state could not be persisted.",
            )
        }
        // Runs only after the flag is stored, so the worker's own isActive check passes on its
        // first run.
        scheduleLostModeTracking(context, immediate = true)
        // The interval of 5 reported here matches the non-immediate delay used in
        // scheduleLostModeTracking.
        return DeviceCommandOutcome(
            success = true,
            resultJson = """{"lost_mode":true,"visible_notification":true,"tracking_interval_minutes":5}""",
            failureCode = null,
            failureMessage = null,
            retryable = false,
        )
    }

    private fun deactivate(context: Context): DeviceCommandOutcome {
        // The notification and tracking are stopped before the flag is cleared. They stay stopped
        // even when the write below fails.
        context.getSystemService(NotificationManager::class.java)?.cancel(NotificationId)
        cancelLostModeTracking(context)
        if (!setActive(context, false)) {
            return failure(
                code = "LOCAL_STATE_WRITE_FAILED",
                message = "Lost Mode state could not be cleared.",
            )
        }
        return DeviceCommandOutcome(
            success = true,
            resultJson = """{"lost_mode":false}""",
            failureCode = null,
            failureMessage = null,
            retryable = false,
        )
    }

    /**
     * Uses commit rather than apply, so the caller learns right away whether the write succeeded.
     */
    private fun setActive(context: Context, active: Boolean): Boolean =
        context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ActiveKey, active)
            .commit()

    /**
     * Every failure built here is permanent: retryable is always false.
     */
    private fun failure(code: String, message: String): DeviceCommandOutcome =
        DeviceCommandOutcome(
            success = false,
            resultJson = null,
            failureCode = code,
            failureMessage = message,
            retryable = false,
        )

    private const val PreferencesName: String = "lostguard-lost-mode"
    private const val ActiveKey: String = "active"
    private const val ContactMessageKey: String = "contact_message"
    private const val NotificationChannelId: String = "lostguard-lost-mode"
    private const val NotificationId: Int = 7401
}

/**
 * Maps a command type to the Lost Mode state it requests. Returns null for any command type that
 * is not a Lost Mode command, so callers can send those elsewhere.
 */
fun lostModeTarget(commandType: String): Boolean? =
    when (commandType) {
        "LOST_MODE", "LOST_MODE_ON" -> true
        "LOST_MODE_OFF" -> false
        else -> null
    }
