/*
 * Ends the account session through the repository. Only if the session is revoked does it clear
 * the login and session state and set a login notice. Otherwise the state is untouched and false
 * is returned.
 */
package sbs.bluetech.lostguard

import androidx.compose.runtime.MutableState
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.OwnerSession

internal suspend fun logout(
    repository: LostGuardRepository,
    loggedIn: MutableState<Boolean>,
    ownerSession: MutableState<OwnerSession?>,
    biometricUnlocked: MutableState<Boolean>,
    loginNotice: MutableState<String>,
): Boolean {
    val revoked = repository.logout()
    if (revoked) {
        loggedIn.value = false
        ownerSession.value = null
        biometricUnlocked.value = true
        loginNotice.value = "از حساب خارج شدید. برای ادامه دوباره وارد شوید."
    }
    return revoked
}
