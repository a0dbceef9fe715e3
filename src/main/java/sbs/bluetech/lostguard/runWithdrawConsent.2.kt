package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

private suspend fun runWithdrawConsent(
    onWithdrawConsent: suspend () -> Boolean,
    disconnectError: MutableState<Boolean>
) {
    // The result goes to the flag passed as disconnectError; a success clears it.
    disconnectError.value = onWithdrawConsent() == false
}
