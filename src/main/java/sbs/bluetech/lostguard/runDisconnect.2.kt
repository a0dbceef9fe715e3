package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

private suspend fun runDisconnect(
    onDisconnect: suspend () -> Boolean,
    disconnectError: MutableState<Boolean>
) {
    // The flag is overwritten on each run, so a success clears an earlier failure.
    disconnectError.value = onDisconnect() == false
}
