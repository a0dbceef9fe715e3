/*
 * Stores the negated result of the logout action as its error flag.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState

internal suspend fun runLogout(
    onLogout: suspend () -> Boolean,
    logoutError: MutableState<Boolean>,
) {
    logoutError.value = !onLogout()
}
