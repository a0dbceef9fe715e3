/*
 * Account modes, each with a display label.
 */
package sbs.bluetech.lostguard.recovery

enum class PlanMode(val label: String) {
    PERSONAL("Personal"),
    FAMILY("Family"),
    ORGANIZATION("Organization"),
}
