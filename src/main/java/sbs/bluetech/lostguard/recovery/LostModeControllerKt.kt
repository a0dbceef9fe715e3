@file:JvmName("LostModeControllerKt")

package sbs.bluetech.lostguard.recovery

/**
 * Maps a command type to the target Lost Mode state; null means the command is not about Lost
 * Mode.
 */
fun lostModeTarget(commandType: String): Boolean? =
    when (commandType) {
        "LOST_MODE", "LOST_MODE_ON" -> true
        "LOST_MODE_OFF" -> false
        else -> null
    }
