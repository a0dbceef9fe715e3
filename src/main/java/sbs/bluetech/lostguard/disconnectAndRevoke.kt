/*
 * Disconnects the device through the repository, and only when that succeeds clears local state.
 * It cancels the heartbeat, removes the stored consent, resets the login and session flags and
 * revokes sensitive permissions. On failure nothing local changes, and false is returned.
 */
package sbs.bluetech.lostguard

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.OwnerSession
import sbs.bluetech.lostguard.recovery.cancelHeartbeat

internal suspend fun disconnectAndRevoke(
    repository: LostGuardRepository,
    context: Context,
    preferences: SharedPreferences,
    deviceConnected: MutableState<Boolean>,
    loggedIn: MutableState<Boolean>,
    ownerSession: MutableState<OwnerSession?>,
    biometricUnlocked: MutableState<Boolean>,
    consented: MutableState<Boolean>,
): Boolean {
    val disconnected = repository.disconnect()
    if (disconnected) {
        cancelHeartbeat(context)
        // Removing the stored consent key here, together with setting consented to false below,
        // clears consent both on disk and in memory.
        preferences.edit().remove("owner_consent_v1").apply()
        deviceConnected.value = false
        loggedIn.value = false
        ownerSession.value = null
        // Set to true, the same value that logout sets when it ends the session.
        biometricUnlocked.value = true
        consented.value = false
        revokeSensitivePermissions(context)
    }
    return disconnected
}
