/*
 * Data class for one command with its nonce, timestamp and signature; every optional field
 * defaults to null or false.
 */
package sbs.bluetech.lostguard.recovery

data class SmsCommand(
    val command: String,
    val nonce: String,
    val timestamp: Long,
    val signature: String,
    val sender: String? = null,
    val subscriptionId: Int? = null,
    val oneTime: Boolean = false,
    val expiresAt: Long? = null,
    val privateCode: String? = null,
    val rawMessage: String? = null
)
