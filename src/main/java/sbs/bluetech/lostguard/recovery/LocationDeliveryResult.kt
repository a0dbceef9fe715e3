/*
 * Pairs a snapshot with its outbox entry id and chosen delivery method.
 */
package sbs.bluetech.lostguard.recovery

data class LocationDeliveryResult(
    val queueId: String,
    val method: LocationDeliveryMethod,
    val snapshot: CapturedLocationSnapshot
)
