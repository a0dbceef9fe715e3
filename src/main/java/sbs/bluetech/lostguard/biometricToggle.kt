/*
 * Builds the callback for a biometric switch. Each value it receives is passed to
 * configureBiometric along with the captured context, activity and both state holders.
 */
package sbs.bluetech.lostguard

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal fun biometricToggle(
    context: Context,
    activity: FragmentActivity,
    biometricEnabled: MutableState<Boolean>,
    biometricMessage: MutableState<String>
): (Boolean) -> Unit {
    // Nothing runs when the callback is built; configureBiometric runs only when a caller invokes
    // the lambda with a switch value.
    return { enabled ->
        configureBiometric(
            context = context,
            activity = activity,
            biometricEnabled = biometricEnabled,
            biometricMessage = biometricMessage,
            enabled = enabled
        )
    }
}
