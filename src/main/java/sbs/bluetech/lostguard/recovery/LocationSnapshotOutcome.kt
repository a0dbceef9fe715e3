/*
 * Carries a captured snapshot or a failure code and message, each null by default.
 */
package sbs.bluetech.lostguard.recovery

data class LocationSnapshotOutcome(
    val snapshot: CapturedLocationSnapshot? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null
)
