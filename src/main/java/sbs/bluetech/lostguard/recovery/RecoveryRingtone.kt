/*
 * Saves the chosen recovery ringtone URI in private preferences and resolves the tone that will
 * play: the saved choice if it is non-blank, otherwise the phone's default ringtone. displayName
 * returns a label, with a fixed text for content URIs and another when nothing is saved.
 */
package sbs.bluetech.lostguard.recovery

import android.content.ContentResolver
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

object RecoveryRingtone {
    private const val PreferencesName = "lostguard_recovery_ringtone"
    private const val SelectedUriKey = "selected_uri"

    /**
     * A blank stored value reads as null, the same as nothing saved.
     */
    fun selectedUri(context: Context): Uri? =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getString(SelectedUriKey, null)
            ?.takeIf(String::isNotBlank)
            ?.let(Uri::parse)

    /**
     * apply writes asynchronously, so no success result comes back.
     */
    fun save(context: Context, uri: Uri) {
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(SelectedUriKey, uri.toString())
            .apply()
    }

    fun effectiveUri(context: Context): Uri? {
        val defaultRingtone = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?.toString()
        return preferredRingtoneValue(selectedUri(context)?.toString(), defaultRingtone)
            ?.let(Uri::parse)
    }

    fun displayName(context: Context): String {
        val uri = selectedUri(context)
        val name = uri?.let {
            // Content URIs get a fixed label, and other URIs are opened to read their title.
            if (it.scheme == ContentResolver.SCHEME_CONTENT) {
                "زنگ انتخاب‌شده"
            } else {
                runCatching {
                    RingtoneManager.getRingtone(context, it)?.let { ringtone ->
                        try {
                            ringtone.getTitle(context)
                        } finally {
                            // stop runs even if getTitle throws, and runCatching turns that
                            // failure into null.
                            ringtone.stop()
                        }
                    }
                }.getOrNull()
            }
        }
        return name ?: "زنگ پیش‌فرض تلفن"
    }
}

/**
 * A null or blank selection returns phoneDefault, which may itself be null. Any non-blank
 * selection wins whether or not it still resolves.
 */
internal fun preferredRingtoneValue(
    selected: String?,
    phoneDefault: String?
): String? = if (selected.isNullOrBlank()) phoneDefault else selected
