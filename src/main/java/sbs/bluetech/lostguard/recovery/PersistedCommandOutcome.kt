/*
 * Stored form of a finished command's outcome: the device outcome fields plus a completion time,
 * which toDeviceOutcome drops when converting back.
 */
package sbs.bluetech.lostguard.recovery

data class PersistedCommandOutcome(
    val completedAtMillis: Long,
    val success: Boolean,
    val resultJson: String?,
    val failureCode: String?,
    val failureMessage: String?,
) {
    fun toDeviceOutcome() = DeviceCommandOutcome(
        success = success,
        resultJson = resultJson,
        failureCode = failureCode,
        failureMessage = failureMessage,
    )
}
