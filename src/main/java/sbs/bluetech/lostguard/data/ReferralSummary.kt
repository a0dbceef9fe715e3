/*
 * Holds a referral summary read through Moshi, whose @Json names map the snake_case keys onto
 * these fields.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Json

/**
 * Every field has a default, so an absent key can fall back to false, an empty string or zero.
 */
data class ReferralSummary(
    val eligible: Boolean = false,
    val code: String = "",
    @Json(name = "invite_link") val inviteLink: String = "",
    @Json(name = "invite_text") val inviteText: String = "",
    @Json(name = "successful_count") val successfulCount: Int = 0,
    val remaining: Int = 0,
    @Json(name = "reward_days_total") val rewardDaysTotal: Int = 0,
)
