/*
 * Runs the disconnect action and flags an error when it returns false.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

internal suspend fun runDisconnect(
    onDisconnect: suspend () -> Boolean,
    disconnectError: MutableState<Boolean>,
) {
    disconnectError.value = !onDisconnect()
}
