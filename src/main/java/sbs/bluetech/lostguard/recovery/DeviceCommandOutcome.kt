/*
 * Result of running one device command, including failure details and retry flag.
 */
package sbs.bluetech.lostguard.recovery

data class DeviceCommandOutcome(
  val success: Boolean,
  val resultJson: String? = null,
  val failureCode: String? = null,
  val failureMessage: String? = null,
  val retryable: Boolean = false,
)
