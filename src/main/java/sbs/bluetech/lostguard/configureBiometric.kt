package sbs.bluetech.lostguard

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import sbs.bluetech.lostguard.security.BiometricLoginStore
import sbs.bluetech.lostguard.security.BiometricUnlock

/**
 * Turning on needs available biometrics and one successful prompt; any other outcome leaves it off
 * and says why. Turning off also forgets the stored sign-in.
 */
internal fun configureBiometric(
    context: Context,
    activity: FragmentActivity,
    biometricEnabled: MutableState<Boolean>,
    biometricMessage: MutableState<String>,
    enabled: Boolean
) {
    if (!enabled) {
        BiometricUnlock.setEnabled(context, false)
        BiometricLoginStore(context).clear()
        biometricEnabled.value = false
        biometricMessage.value = "ورود بیومتریک خاموش شد."
        return
    }
    when (BiometricUnlock.availability(context)) {
        BiometricUnlock.Availability.AVAILABLE -> BiometricUnlock.authenticate(
            activity = activity,
            title = "فعال‌سازی ورود بیومتریک",
            subtitle = "برای فعال‌سازی، هویت خود را تأیید کنید",
            description = "پس از تأیید، داشبورد با بیومتریک باز می‌شود.",
            onSuccess = {
                BiometricUnlock.setEnabled(context, true)
                biometricEnabled.value = true
                biometricMessage.value = "ورود بیومتریک فعال شد."
            },
            onError = { _, errorMessage ->
                // The prompt callbacks run on the main thread, so the states are set directly.
                biometricEnabled.value = false
                biometricMessage.value = "تأیید هویت انجام نشد: $errorMessage"
            }
        )
        BiometricUnlock.Availability.NOT_CONFIGURED -> {
            biometricEnabled.value = false
            biometricMessage.value = "ابتدا اثر انگشت یا چهره را در تنظیمات گوشی ثبت کنید."
        }
        BiometricUnlock.Availability.UNAVAILABLE -> {
            biometricEnabled.value = false
            biometricMessage.value = "این گوشی از ورود بیومتریک پشتیبانی نمی‌کند."
        }
    }
}
