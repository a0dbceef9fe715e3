/*
 * Plays the recovery ringtone for one minute as foreground work, after checking notification
 * permission on Android 13 and later. The worker saves the ring-stream volume and the ringer mode.
 * It then forces normal mode and maximum volume and plays the tone. The finally block stops the
 * tone and restores the saved values. createForegroundInfo supplies the channel and the ongoing
 * alarm notification that setForeground needs.
 */
package sbs.bluetech.lostguard.recovery

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import kotlinx.coroutines.delay

import sbs.bluetech.lostguard.R

class RecoveryRingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // On API 33 and later, without POST_NOTIFICATIONS the foreground notification cannot be
        // posted, so the work fails before touching audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.failure()
        }

        // effectiveUri falls back to the phone's default ringtone. The work fails only when
        // neither a saved choice nor a default exists.
        val uri = RecoveryRingtone.effectiveUri(applicationContext) ?: return Result.failure()
        // These are declared outside try so finally stops and restores only what was actually
        // obtained.
        var ringtone: Ringtone? = null
        var audioManager: AudioManager? = null
        var previousVolume: Int? = null
        var previousRingerMode: Int? = null

        return try {
            setForeground(createForegroundInfo())
            // Returning from inside try still runs finally, which skips the null ringtone and the
            // unset audio manager.
            ringtone = RingtoneManager.getRingtone(applicationContext, uri) ?: return Result.failure()
            audioManager = applicationContext.getSystemService(AudioManager::class.java)
            // The current values are read before anything changes so that finally can put them
            // back.
            previousVolume = audioManager?.getStreamVolume(AudioManager.STREAM_RING)
            previousRingerMode = audioManager?.ringerMode
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Normal ringer mode and maximum ring volume are forced so silent or vibrate mode
            // cannot mute the ring. Without Do Not Disturb access a change that would end Do Not
            // Disturb is refused, and the ring still plays.
            runCatching { audioManager?.ringerMode = AudioManager.RINGER_MODE_NORMAL }
            // Flag 0 changes the volume without showing the system volume UI.
            runCatching {
                audioManager?.setStreamVolume(
                    AudioManager.STREAM_RING,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                    0
                )
            }
            // Looping and per-ringtone volume exist only from API 28, so older versions play the
            // tone without looping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.isLooping = true
                ringtone.volume = 1f
            }
            ringtone.play()
            // If the work is cancelled, delay throws CancellationException, which is an Exception.
            // The catch then returns failure and finally still stops and restores.
            delay(RingDurationMillis)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        } finally {
            ringtone?.stop()
            audioManager?.let { manager ->
                previousVolume?.let { runCatching { manager.setStreamVolume(AudioManager.STREAM_RING, it, 0) } }
                previousRingerMode?.let { runCatching { manager.ringerMode = it } }
            }
        }
    }

    /**
     * The channel is created on every run. Android keeps the importance of an existing channel
     * with the same id.
     */
    private fun createForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                ChannelId,
                "زنگ بازیابی LostGuard",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "زنگ کوتاه برای پیدا کردن گوشی گم‌شده"
            }
        )
        val notification = NotificationCompat.Builder(applicationContext, ChannelId)
            .setSmallIcon(R.drawable.ic_lostguard)
            .setContentTitle("زنگ بازیابی LostGuard")
            .setContentText("زنگ برای پیدا کردن گوشی فعال است")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .build()
        // From API 29 the work declares the media-playback foreground type, and earlier versions
        // take no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NotificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            ForegroundInfo(NotificationId, notification)
        }
    }

    internal companion object {
        const val WorkName = "lostguard-recovery-ring"
        const val WorkTag = "lostguard-recovery-ring-worker"
        /**
         * 60,000 ms gives a ring of one minute.
         */
        private const val RingDurationMillis = 60_000L
        private const val ChannelId = "lostguard-recovery-ring-v3"
        private const val NotificationId = 7304
    }
}
