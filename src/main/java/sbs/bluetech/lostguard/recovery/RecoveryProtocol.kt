/*
 * Builds, parses and checks short recovery commands sent by SMS, in two families: a compact form
 * carrying a six-digit code derived from the shared secret, and signed forms whose last token is
 * an HMAC-SHA256 over a pipe-joined canonical payload. Inbound text goes through parse to an
 * SmsCommand, then is checked with hasValidSignature or hasValidPrivateCode, isFresh and
 * senderAllowed; the build functions produce the matching outbound strings. Both sides must use
 * the same secret and the same field order. Every method is stateless apart from the compiled
 * regexes.
 */
package sbs.bluetech.lostguard.recovery

import java.security.MessageDigest
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * Signed wire format: COMMAND nonce unixSeconds signature
 * One-time wire format: COMMAND nonce unixSeconds expiresUnixSeconds signature
 *
 * A compact form carries a six-digit code derived from the shared secret
 * instead of a signature: the code followed by the command.
 */
object RecoveryProtocol {
    private val nonceRegex = Regex("")
    private val signatureRegex = Regex("")
    private val privateCodeRegex = Regex("")

    /**
     * Returns null on anything malformed instead of throwing. The compact three-token form is
     * tried first, and only text that doesn't start with its keyword falls through to the signed
     * forms.
     */
    fun parse(message: String): SmsCommand? {
        val normalized = message.trim().replace(Regex(""), " ")
        // The length bound is checked after whitespace runs are collapsed, so padding cannot push
        // a message into range.
        if (normalized.length !in 10..500) return null
        val compactParts = normalized.split(' ')
        if (compactParts.size == 3 && compactParts[0].equals("", ignoreCase = true)) {
            val code = compactParts[1]
            val command = compactParts[2].uppercase()
            if (privateCodeRegex.matches(code) && command in RecoveryPolicy.allowedCommands) {
                // The compact form has no nonce or timestamp on the wire, so the nonce is a digest
                // of the normalized text and the timestamp is the parse time. That makes isFresh
                // pass at once. The code itself is not checked here; hasValidPrivateCode does
                // that.
                return SmsCommand(
                    command = command,
                    nonce = digest(normalized),
                    timestamp = Instant.now().epochSecond,
                    signature = "",
                    privateCode = code,
                    rawMessage = normalized,
                )
            }
            return null
        }
        // The leading token picks the one-time or plain signed form, and that prefix is removed
        // before the rest is split on single spaces.
        val oneTime = normalized.startsWith("")
        val prefix = if (oneTime) "" else ""
        if (!normalized.startsWith("$prefix ")) return null
        val parts = normalized.removePrefix("$prefix ").split(' ')
        // Four tokens are command, nonce, timestamp and signature; a fifth token in the middle is
        // the expiry.
        if (parts.size !in 4..5) return null
        val timestamp = parts[2].toLongOrNull() ?: return null
        val expiresAt = if (parts.size == 5) parts[3].toLongOrNull() else null
        // An expiry of 0 is accepted as "no expiry". Any other expiry must not fall before the
        // timestamp, so a timestamp of 1000 with an expiry of 999 is rejected.
        if (parts.size == 5 && (expiresAt == null || expiresAt < 0 || (expiresAt != 0L && expiresAt < timestamp))) return null
        val signature = parts.last()
        if (parts[0] !in RecoveryPolicy.allowedCommands || !nonceRegex.matches(parts[1]) || !signatureRegex.matches(signature)) return null
        return SmsCommand(parts[0], parts[1], timestamp, signature, expiresAt = expiresAt, oneTime = oneTime, rawMessage = normalized)
    }

    /**
     * Normalizing the sender first means "+98 123-4567" and "+981234567" give the same key. Local
     * and international forms of a number still give different keys, because no variants are added
     * here.
     */
    fun commandIdentity(message: String, sender: String?): String =
        digest("${normalizeNumber(sender).orEmpty()}|${message.trim()}")

    /**
     * With a 300-second window and timestamp 1000, a "now" of 650 fails the not-before check
     * because 650 < 700.
     */
    fun isFresh(command: SmsCommand, now: Instant, windowSeconds: Long = RecoveryPolicy.freshnessWindowSeconds): Boolean {
        val nowEpoch = now.epochSecond
        if (nowEpoch < command.timestamp - windowSeconds) return false
        return if (command.oneTime && command.expiresAt != null) {
            // An expiry of zero means the one-time command never expires
            command.expiresAt == 0L || nowEpoch <= command.expiresAt
        } else {
            // With the same numbers, "now" values from 700 to 1300 pass and 1301 fails. One-time
            // commands that carry an expiry skip this upper bound and use the expiry instead.
            abs(nowEpoch - command.timestamp) <= windowSeconds
        }
    }

    fun privateCode(secret: ByteArray): String {
        require(secret.isNotEmpty()) { "SMS recovery secret must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(secret)
        // The first four digest bytes are read as an unsigned big-endian number. For example, four
        // 0xFF bytes give 4294967295.
        val value = digest.take(4).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
        // 4294967295 mod 1000000 is 967295, and a remainder such as 42 is padded to "000042".
        return (value % 1_000_000L).toString().padStart(6, '0')
    }

    fun buildCodeCommand(secret: ByteArray, command: String): String {
        val normalized = command.uppercase().trim()
        require(normalized in RecoveryPolicy.allowedCommands) { "Unsupported SMS recovery command" }
        // The command is upper-cased and trimmed, so " lock" is sent as "LOCK" when that command
        // is allowed.
        return "${privateCode(secret)} $normalized"
    }

    fun build(secret: ByteArray, command: String, nonce: String, timestamp: Long): String =
        "$command $nonce $timestamp ${sign(secret, command, nonce, timestamp)}"

    /**
     * Leaving expiresAt null gives the four-token wire form and a signature over four fields,
     * which matches how parse and hasValidSignature treat that form.
     */
    fun buildOneTime(
        secret: ByteArray,
        command: String,
        nonce: String,
        timestamp: Long,
        expiresAt: Long? = null,
    ): String =
        if (expiresAt == null) {
            "$command $nonce $timestamp ${signOneTime(secret, command, nonce, timestamp)}"
        } else {
            "$command $nonce $timestamp $expiresAt ${signOneTime(secret, command, nonce, timestamp, expiresAt)}"
        }

    fun buildResponse(
        secret: ByteArray,
        command: String,
        status: String,
        payload: String,
        timestamp: Long = Instant.now().epochSecond,
    ): String {
        require(command in RecoveryPolicy.allowedCommands) { "Unsupported recovery response command" }
        require(Regex("").matches(status)) { "Invalid recovery response status" }
        // A payload with a space would split into extra tokens when the response is read, so it is
        // rejected.
        require(payload.isNotBlank() && !payload.contains(' ')) { "Recovery response payload must be compact" }
        // Fields are signed joined by '|' but sent joined by spaces. A verifier must rebuild this
        // exact string to check the signature.
        val canonical = "$command|$status|$timestamp|$payload"
        val signature = hmac(secret, canonical)
        return "$command $status $timestamp $payload $signature"
    }

    fun nonSensitiveDeviceId(secret: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(secret)
        // Only four digest bytes are formatted, so the secret itself never appears in the output.
        return digest.take(4).joinToString("") { "".format(it) }
    }

    fun sign(secret: ByteArray, command: String, nonce: String, timestamp: Long): String =
        signWithPrefix(secret, "", command, nonce, timestamp, null)

    fun signOneTime(secret: ByteArray, command: String, nonce: String, timestamp: Long, expiresAt: Long? = null): String =
        signWithPrefix(secret, "", command, nonce, timestamp, expiresAt)

    private fun signWithPrefix(
        secret: ByteArray,
        prefix: String,
        command: String,
        nonce: String,
        timestamp: Long,
        expiresAt: Long?,
    ): String {
        // The prefix is the first field of the signed payload, so sign and signOneTime give
        // different signatures for the same command, nonce and timestamp.
        require(secret.isNotEmpty()) { "SMS recovery secret must not be empty" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        val payload = canonicalPayload(prefix, command, nonce, timestamp, expiresAt)
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    }

    private fun hmac(secret: ByteArray, payload: String): String {
        require(secret.isNotEmpty()) { "SMS recovery secret must not be empty" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    }

    fun hasValidSignature(command: SmsCommand, secret: ByteArray?): Boolean {
        if (secret == null || secret.isEmpty()) return false
        val expected = if (command.oneTime) {
            signOneTime(secret, command.command, command.nonce, command.timestamp, command.expiresAt)
        } else {
            sign(secret, command.command, command.nonce, command.timestamp)
        }
        // Both values are compared as byte arrays through MessageDigest.isEqual, and a wrong
        // length just returns false.
        return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), command.signature.toByteArray(Charsets.US_ASCII))
    }

    fun hasValidPrivateCode(command: SmsCommand, secret: ByteArray?): Boolean {
        val supplied = command.privateCode ?: return false
        if (secret == null || secret.isEmpty()) return false
        // The expected code is recomputed from the secret on every call, so no code is stored.
        return MessageDigest.isEqual(supplied.toByteArray(Charsets.US_ASCII), privateCode(secret).toByteArray(Charsets.US_ASCII))
    }

    fun senderAllowed(sender: String?, allowedSenders: Set<String>): Boolean {
        val senderForms = numberVariants(sender)
        if (senderForms.isEmpty()) return false
        // Both sides are expanded into variants, so an allowed "0…" entry matches a sender
        // reported as "+98…". An empty allow list always returns false.
        val allowedForms = allowedSenders.flatMap(::numberVariants).toSet()
        return senderForms.any { it in allowedForms }
    }

    fun normalizeNumber(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val hasPlus = raw.startsWith("+")
        val digits = raw.filter(Char::isDigit)
        // Non-digits other than a leading plus are dropped, so "+98 (12) 345" becomes "+9812345".
        // Fewer than five digits gives null.
        if (digits.length < 5) return null
        return if (hasPlus) "+$digits" else digits
    }

    // Adds the local and international forms of numbers with the 98 country code
    private fun numberVariants(value: String?): Set<String> {
        val normalized = normalizeNumber(value) ?: return emptySet()
        val digits = normalized.removePrefix("+")
        val variants = mutableSetOf(normalized, digits)
        // For "98123456789" (11 digits) this adds "0123456789". For "0123456789" the other branch
        // adds "+98123456789".
        if (digits.startsWith("98") && digits.length >= 11) {
            variants += "0${digits.drop(2)}"
        } else if (digits.startsWith("0") && digits.length >= 10) {
            variants += "+98${digits.drop(1)}"
        }
        return variants
    }

    /**
     * The expiry is appended only when it is not null, which keeps the four-field payload for
     * commands without one.
     */
    private fun canonicalPayload(prefix: String, command: String, nonce: String, timestamp: Long, expiresAt: Long?): String =
        if (expiresAt == null) "$prefix|$command|$nonce|$timestamp" else "$prefix|$command|$nonce|$timestamp|$expiresAt"

    /**
     * The formatted digest is cut to its first 32 characters.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }.take(32)
}
