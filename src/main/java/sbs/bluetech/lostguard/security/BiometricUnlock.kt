/*
 * Stores the user's choice to unlock with biometrics, checks whether weak-class biometrics can be
 * used, and shows a BiometricPrompt that reports back through callbacks. The flag has its own key
 * in shared preferences and defaults to off. availability and authenticate both use
 * BIOMETRIC_WEAK, so the check matches what the prompt accepts.
 */
package sbs.bluetech.lostguard.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricUnlock {
    private const val PreferencesName = "lostguard_preferences"
    private const val EnabledKey = "biometric_unlock_enabled_v1"

    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getBoolean(EnabledKey, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(EnabledKey, enabled)
            .apply()
    }

    fun availability(context: Context): Availability =
        when (
            BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK,
            )
        ) {
            BiometricManager.BIOMETRIC_SUCCESS -> Availability.AVAILABLE
            // Hardware that is present but has nothing enrolled maps to NOT_CONFIGURED; every
            // other status, such as missing hardware or a required security update, becomes
            // UNAVAILABLE.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Availability.NOT_CONFIGURED
            else -> Availability.UNAVAILABLE
        }

    fun isAvailable(context: Context): Boolean = availability(context) == Availability.AVAILABLE

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Unlock LostGuard",
        subtitle: String = "Confirm your identity to open the dashboard",
        description: String = "Confirm your identity to continue.",
        onSuccess: () -> Unit,
        onError: (errorCode: Int, errorMessage: CharSequence) -> Unit,
    ) {
        // Callbacks run on the main executor. onAuthenticationFailed is not overridden, so a
        // single rejected attempt stays silent and only a final success or error reaches the
        // caller. A tap on the negative button also arrives as an error.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errorMessage: CharSequence) {
                    onError(errorCode, errorMessage)
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK,
                )
                .setNegativeButtonText("Use account password")
                .build(),
        )
    }
    enum class Availability {
        AVAILABLE,
        NOT_CONFIGURED,
        UNAVAILABLE,
    }

}
