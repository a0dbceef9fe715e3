@file:JvmName("RecoveryRingtoneKt")

package sbs.bluetech.lostguard.recovery

/**
 * A null or blank selection falls back to the phone default, which may itself be null.
 */
internal fun preferredRingtoneValue(
    selected: String?,
    phoneDefault: String?
): String? = if (selected.isNullOrBlank()) phoneDefault else selected
