/*
 * Keeps an email and password encrypted at rest for biometric login. save joins them with a
 * newline, encrypts with an AES-GCM key held in the Android Keystore, and stores the cipher's IV
 * and the ciphertext as Base64 in private preferences. read reverses this with the same key, and
 * any failure wipes the stored pair instead of throwing.
 */
package sbs.bluetech.lostguard.security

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

class BiometricLoginStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun hasSecret(): Boolean =
        preferences.contains(IvKey) && preferences.contains(CiphertextKey)

    fun save(secret: BiometricLoginSecret) {
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The newline is the separator, so an email must not contain one; read splits at the first
        // newline only, so the password may contain newlines.
        val payload = "${secret.email}\n${secret.password}".toByteArray(Charsets.UTF_8)
        val ciphertext = cipher.doFinal(payload)
        preferences.edit()
            .putString(IvKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(CiphertextKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply()
    }

    fun read(): BiometricLoginSecret? {
        val encodedIv = preferences.getString(IvKey, null) ?: return null
        val encodedCiphertext = preferences.getString(CiphertextKey, null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance(Transformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)),
            )
            val plaintext = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP))
                .toString(Charsets.UTF_8)
            val fields = plaintext.split('\n', limit = 2)
            require(fields.size == 2 && fields[0].isNotBlank() && fields[1].isNotEmpty())
            BiometricLoginSecret(email = fields[0], password = fields[1])
        }.getOrElse {
            // clear empties this whole preferences file, not just the two credential entries.
            clear()
            null
        }
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Returns the key stored under KeyAlias, or generates a 256-bit AES-GCM key with no padding
     * for encrypt and decrypt; read also calls this, so if the key is missing a new one is made
     * and decryption then fails.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PreferencesName = "lostguard_biometric_login"
        const val KeyAlias = "lostguard_biometric_login_key_v1"
        const val IvKey = "credential_iv_v1"
        const val CiphertextKey = "credential_ciphertext_v1"
        const val Transformation = "AES/GCM/NoPadding"
    }
}
