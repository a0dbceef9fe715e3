/*
 * Where a command wake request came from.
 */
package sbs.bluetech.lostguard.recovery

enum class CommandWakeSource { PERIODIC_POLL, FCM_HINT, STREAM }
