/*
 * Plan details as received, with receivedAtMillis marking when the snapshot arrived.
 */
package sbs.bluetech.lostguard.recovery

data class PlanSnapshot(
    val code: String,
    val name: String,
    val scope: String,
    val retentionDays: Int,
    val intervalMinutes: Int,
    val maxDevices: Int,
    val promotionEndsAt: String?,
    val receivedAtMillis: Long,
)
