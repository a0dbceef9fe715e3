/*
 * Turns a persisted command outcome into one pipe-delimited string and parses it back. Text fields
 * are Base64url-encoded so a pipe inside them cannot split the record, and the leading version tag
 * lets decode reject other formats.
 */
package sbs.bluetech.lostguard.recovery

import java.nio.charset.StandardCharsets
import java.util.Base64

object CommandOutcomeCodec {
    private const val Version = "1"
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun encode(outcome: PersistedCommandOutcome): String = listOf(
        Version,
        outcome.completedAtMillis.toString(),
        if (outcome.success) "1" else "0",
        outcome.resultJson.encodeField(),
        outcome.failureCode.encodeField(),
        outcome.failureMessage.encodeField()
    ).joinToString("|")

    /**
     * Any parse failure, such as a non-numeric timestamp or bad Base64, is caught and gives null.
     */
    fun decode(value: String?): PersistedCommandOutcome? = runCatching {
        val parts = value?.split("|") ?: return null
        // Empty fields still count, so "1|5|0|||" splits into six parts and decodes with all text
        // fields null.
        if (parts.size != 6 || parts[0] != Version) return null
        PersistedCommandOutcome(
            completedAtMillis = parts[1].toLong(),
            success = parts[2] == "1",
            resultJson = parts[3].decodeField(),
            failureCode = parts[4].decodeField(),
            failureMessage = parts[5].decodeField()
        )
    }.getOrNull()

    /**
     * Null and empty text both encode to an empty field, and both decode back as null.
     */
    private fun String?.encodeField(): String = this?.toByteArray(StandardCharsets.UTF_8)
        ?.let(encoder::encodeToString)
        .orEmpty()

    private fun String?.decodeField(): String? = this?.ifEmpty { null }?.let {
        String(decoder.decode(it), StandardCharsets.UTF_8)
    }
}
