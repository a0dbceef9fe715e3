/*
 * Posts one status notification that opens MainActivity when tapped. show returns without posting
 * if notification permission is missing on Android 13 or later, or if no NotificationManager is
 * available. Otherwise it registers the channel and posts under a fixed id, so each call replaces
 * the previous notification.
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

object TrackingSyncNotification {
    private const val ChannelId = "lostguard-tracking-sync"
    /**
     * This value is also the PendingIntent request code.
     */
    private const val NotificationId = 7302

    fun show(context: Context) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            ChannelId,
            "LostGuard tracking",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Website policy synchronization and periodic location status" }
        // Calling this again with an existing id is allowed; the platform updates only the name
        // and description and keeps the importance the user may have changed.
        manager.createNotificationChannel(channel)
        // FLAG_UPDATE_CURRENT reuses the matching pending intent, and FLAG_IMMUTABLE is required
        // when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NotificationId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
        // Auto-cancel removes the notification once the user taps it.
        manager.notify(
            NotificationId,
            NotificationCompat.Builder(context, ChannelId)
                .setSmallIcon(R.drawable.ic_lostguard)
                .setContentTitle("پایش دوره‌ای فعال شد")
                .setContentText("طبق سیاست فعال حساب، این گوشی برای ثبت دوره\u200cای موقعیت آماده است.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .build()
        )
    }
}
