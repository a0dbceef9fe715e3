package sbs.bluetech.lostguard.data

/**
 * The app reads nothing from the response; id defaults to null when absent.
 */
data class LocationResponse(
    val id: String? = null,
)
