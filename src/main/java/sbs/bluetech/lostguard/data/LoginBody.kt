package sbs.bluetech.lostguard.data

/**
 * Sent without an Authorization header; both fields keep their names on the wire.
 */
data class LoginBody(
    val email: String,
    val password: String,
)
