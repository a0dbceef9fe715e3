/*
 * States written to the event log by name, so renaming one changes stored data.
 */
package sbs.bluetech.lostguard.recovery

enum class RecoveryCommandState {
    RECEIVED,
    AUTHENTICATED,
    LOCATING,
    LOCATION_AVAILABLE,
    INTERNET_DELIVERING,
    INTERNET_DELIVERED,
    SMS_FALLBACK,
    SMS_SENT,
    FAILED,
}
