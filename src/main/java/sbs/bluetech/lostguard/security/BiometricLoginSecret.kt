package sbs.bluetech.lostguard.security

/**
 * The account email and password kept for biometric sign-in.
 */
data class BiometricLoginSecret(
    val email: String,
    val password: String,
)
