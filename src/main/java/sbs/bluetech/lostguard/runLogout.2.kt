package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

private suspend fun runLogout(
    onLogout: suspend () -> Boolean,
    logoutError: MutableState<Boolean>
) {
    // The flag is overwritten on each run, so a success clears an earlier failure.
    logoutError.value = onLogout() == false
}
