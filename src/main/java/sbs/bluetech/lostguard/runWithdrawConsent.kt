/*
 * Runs the consent-withdrawal action, and a false result sets the shared disconnect error flag.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

internal suspend fun runWithdrawConsent(
    onWithdrawConsent: suspend () -> Boolean,
    disconnectError: MutableState<Boolean>,
) {
    disconnectError.value = !onWithdrawConsent()
}
