/*
 * Says whether a location was uploaded online or must go by SMS.
 */
package sbs.bluetech.lostguard.recovery

enum class LocationDeliveryMethod { INTERNET_DELIVERED, SMS_FALLBACK }
