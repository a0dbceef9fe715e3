/*
 * Keeps SMS recovery settings in private SharedPreferences and encrypts the shared secret with an
 * AES-256-GCM key held in the Android Keystore. Enabled and consent flags, normalized sender and
 * recipient sets, and the encrypted secret with its IV sit side by side. applyRemoteConfig is the
 * main write path: it provisions only when local consent is set and the config is enabled with a
 * non-blank secret, and otherwise wipes provisioned state. Each write uses commit, so callers get
 * a synchronous success flag.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import sbs.bluetech.lostguard.data.SmsRecoveryConfig

class RecoverySecretStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE
    )
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun isEnabled(): Boolean = preferences.getBoolean(EnabledKey, false)

    fun localConsent(): Boolean = preferences.getBoolean(LocalConsentKey, false)

    fun setEnabled(enabled: Boolean): Boolean {
        return preferences.edit().putBoolean(EnabledKey, enabled).commit()
    }

    fun setLocalConsent(enabled: Boolean): Boolean {
        return preferences.edit().putBoolean(LocalConsentKey, enabled).commit()
    }

    /**
     * Returns null when either stored string is absent, or when Base64 decoding, key lookup or the
     * GCM tag check throws.
     */
    fun readSecret(): ByteArray? = runCatching {
        val encodedIv = preferences.getString(SecretIvKey, null) ?: return null
        val encodedSecret = preferences.getString(SecretValueKey, null) ?: return null
        val cipher = Cipher.getInstance(Transformation)
        // 128 is the GCM authentication tag length in bits.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP))
        )
        cipher.doFinal(Base64.decode(encodedSecret, Base64.NO_WRAP))
    }.getOrNull()

    fun saveSecret(secret: ByteArray): Boolean {
        // Plaintext must be 16 to 64 bytes, so a 10-byte secret returns false without touching
        // storage.
        if (secret.size !in MinimumSecretBytes..MaximumSecretBytes) return false
        return runCatching {
            val cipher = Cipher.getInstance(Transformation)
            // No IV is supplied, so the cipher picks one; it is read back from cipher.iv and
            // stored in the same edit as the ciphertext, since decryption needs both.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(secret)
            preferences.edit()
                .putString(SecretIvKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(SecretValueKey, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()
        }.getOrDefault(false)
    }

    fun allowedSenders(): Set<String> {
        return preferences.getStringSet(AllowedSendersKey, emptySet())
            ?.mapNotNull(RecoveryProtocol::normalizeNumber)
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Drops numbers that fail normalization, removes duplicates that appear after normalizing, and
     * keeps only the first five.
     */
    fun setAllowedSenders(numbers: Set<String>): Boolean {
        val normalized = numbers
            .mapNotNull(RecoveryProtocol::normalizeNumber)
            .distinct()
            .take(MaxAllowedSenders)
        // An empty result leaves the previous list in place and returns false, unlike
        // setSafeRecipients, which stores an empty set.
        if (normalized.isEmpty()) return false
        return preferences.edit().putStringSet(AllowedSendersKey, normalized.toSet()).commit()
    }

    fun safeRecipients(): Set<String> {
        return preferences.getStringSet(SafeRecipientsKey, emptySet())
            ?.mapNotNull(RecoveryProtocol::normalizeNumber)
            ?.toSet()
            ?: emptySet()
    }

    fun setSafeRecipients(numbers: Set<String>): Boolean {
        val normalized = numbers
            .mapNotNull(RecoveryProtocol::normalizeNumber)
            .distinct()
            .take(MaxSafeRecipients)
        return preferences.edit().putStringSet(SafeRecipientsKey, normalized.toSet()).commit()
    }

    /**
     * Lists safe recipients first, then the normalized command sender, so a sender who is already
     * a safe recipient appears only once.
     */
    fun responseDestinations(commandSender: String): List<String> {
        return (safeRecipients() + listOfNotNull(RecoveryProtocol.normalizeNumber(commandSender)))
            .distinct()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    /**
     * Leaves the local consent flag in place; clear() removes it as well.
     */
    fun clearProvisioned() {
        preferences.edit()
            .remove(EnabledKey)
            .remove(AllowedSendersKey)
            .remove(SafeRecipientsKey)
            .remove(SecretIvKey)
            .remove(SecretValueKey)
            .commit()
    }

    fun applyRemoteConfig(config: SmsRecoveryConfig): Boolean {
        if (!localConsent() || !config.enabled || config.secret.isNullOrBlank()) {
            clearProvisioned()
            return false
        }
        val senders = config.allowedSenders
            .mapNotNull(RecoveryProtocol::normalizeNumber)
            .distinct()
        // The UTF-8 byte length must fit the 16 to 64 range, so a 70-character ASCII secret fails
        // here and wipes provisioned state.
        val saved = saveSecret(config.secret.toByteArray(Charsets.UTF_8))
        if (!saved) {
            clearProvisioned()
            return false
        }
        // With no valid senders in the config, the previously stored allowed list is kept.
        if (senders.isNotEmpty()) setAllowedSenders(senders.toSet())
        setSafeRecipients(config.safeRecipients.toSet())
        return setEnabled(true)
    }

    /**
     * Returns the key stored under KeyAlias if one exists; otherwise it generates a 256-bit AES
     * key limited to GCM with no padding, matching Transformation.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val PreferencesName = "lostguard_sms_recovery"
        const val EnabledKey = "enabled_v1"
        const val LocalConsentKey = "local_consent_v1"
        const val AllowedSendersKey = "allowed_senders_v1"
        const val SafeRecipientsKey = "safe_recipients_v1"
        const val SecretIvKey = "secret_iv_v1"
        const val SecretValueKey = "secret_value_v1"
        const val KeyAlias = "lostguard_sms_recovery_key_v1"
        const val Transformation = "AES/GCM/NoPadding"
        /**
         * These bounds apply to the secret's plaintext bytes, not to the Base64 ciphertext.
         */
        const val MinimumSecretBytes = 16
        const val MaximumSecretBytes = 64
        const val MaxSafeRecipients = 5
        const val MaxAllowedSenders = 5
    }
}
