/*
 * Gives retryable HTTP cases and backoff: 30 s doubling per attempt, capped at 21,600 s.
 */
package sbs.bluetech.lostguard.data

import kotlin.math.min

object RetryPolicy {
    fun isTemporary(httpCode: Int?): Boolean =
        httpCode == null || httpCode == 408 || httpCode == 429 || httpCode >= 500

    fun delaySeconds(attempt: Int): Long {
        val bounded = attempt.coerceIn(0, 10)
        return min(21_600L, 30L * (1L shl bounded))
    }
}
