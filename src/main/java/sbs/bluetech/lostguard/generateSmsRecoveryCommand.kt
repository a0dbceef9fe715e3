/*
 * Asks the repository for an SMS recovery command of the selected type, copies its text to the
 * clipboard and reports the expiry in smsCommandMessage. A null result only sets an error message.
 * The busy flag is cleared after either outcome.
 */
package sbs.bluetech.lostguard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import sbs.bluetech.lostguard.data.LostGuardRepository

internal suspend fun generateSmsRecoveryCommand(
    repository: LostGuardRepository,
    context: Context,
    smsCommandType: MutableState<String>,
    smsCommandMessage: MutableState<String>,
    smsCommandBusy: MutableState<Boolean>
) {
    val result = repository.createSmsRecoveryCommand(smsCommandType.value)
    if (result == null) {
        smsCommandMessage.value = "Could not generate. Enable SMS recovery on the website first."
    } else {
        // getSystemService may return null, and the safe call then skips the copy.
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("LostGuard emergency SMS", result.message))
        smsCommandMessage.value = "${smsCommandType.value} message copied; expires ${result.expiresAt}."
    }
    smsCommandBusy.value = false
}
