/*
 * Fixed protocol settings: message prefixes, the allowed command names, time windows, limits and
 * switches for SMS handling.
 */
package sbs.bluetech.lostguard.recovery

/**
 * Recovery protocol constants.
 */
object RecoveryPolicy {
    const val codePrefix = "LG"
    const val prefix = "LG1"
    const val responsePrefix = "LG1R"
    const val oneTimePrefix = "LG1O"

    val allowedCommands = setOf("PING", "STATUS", "LOCATE", "RING", "LOST_ON", "LOST_OFF")

    /**
     * 300 seconds is five minutes.
     */
    const val freshnessWindowSeconds = 300L
    const val nonceCapacity = 100
    /**
     * 900 seconds is fifteen minutes.
     */
    const val smsTriggerWindowSeconds = 900L
    const val maxSmsTriggersPerWindow = 5

    const val smsExecutorEnabled = true
    const val smsOutboundResponsesEnabled = true
}
