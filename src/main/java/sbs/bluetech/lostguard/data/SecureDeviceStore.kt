/*
 * Keeps the device credentials in private SharedPreferences, encrypted with an AES-256-GCM key
 * held in the Android Keystore. save joins the fields with newlines, encrypts them and stores the
 * base64 IV and ciphertext, and read reverses these steps. Both paths get the same key through
 * getOrCreateKey.
 */
package sbs.bluetech.lostguard.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureDeviceStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("lostguard_device_credentials", Context.MODE_PRIVATE)
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun read(): DeviceCredentials? {
        // A missing IV or ciphertext means nothing is stored, so the result is null.
        val encodedIv = preferences.getString("credential_iv", null) ?: return null
        val encodedCiphertext = preferences.getString("credential_ciphertext", null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance(Transformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP))
            )
            val plaintext = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP))
            val fields = String(plaintext, Charsets.UTF_8).split('\n')
            // Fields are id, token, access token, refresh token; the first two must be non-blank,
            // and empty optional ones read as null.
            require(fields.size >= 2 && fields[0].isNotBlank() && fields[1].isNotBlank())
            DeviceCredentials(
                id = fields[0],
                token = fields[1],
                ownerAccessToken = fields.getOrNull(2)?.takeIf(String::isNotBlank),
                ownerRefreshToken = fields.getOrNull(3)?.takeIf(String::isNotBlank)
            )
        }.onFailure {
            // Any failure, such as a lost key, altered data or too few fields, wipes the stored
            // entries, so later reads return null.
            clear()
        }.getOrNull()
    }

    fun save(credentials: DeviceCredentials) {
        val cipher = Cipher.getInstance(Transformation)
        // No IV is passed, so each save gets a fresh one from the cipher, which is stored beside
        // the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val plaintext = listOf(
            credentials.id,
            credentials.token,
            credentials.ownerAccessToken.orEmpty(),
            credentials.ownerRefreshToken.orEmpty()
        ).joinToString("\n")
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString("credential_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("credential_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Reuses the key under KeyAlias or generates a 256-bit AES key limited to GCM without padding.
     */
    private fun getOrCreateKey(): SecretKey {
        val existing = keyStore.getKey(KeyAlias, null)
        if (existing is SecretKey) {
            return existing
        }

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
        const val KeyAlias = "lostguard_device_credential_key_v1"
        const val Transformation = "AES/GCM/NoPadding"
    }
}
