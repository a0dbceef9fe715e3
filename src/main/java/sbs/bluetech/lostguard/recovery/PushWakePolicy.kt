package sbs.bluetech.lostguard.recovery

/** Push messages are only a wake-up signal. */
object PushWakePolicy {
    const val COMMAND_AVAILABLE = "COMMAND_AVAILABLE"

    /**
     * A missing or different type never wakes.
     */
    fun shouldWake(data: Map<String, String>): Boolean = data["type"] == COMMAND_AVAILABLE
}
