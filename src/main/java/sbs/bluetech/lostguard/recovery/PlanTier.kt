/*
 * Plan tiers, each with a display label; planTier maps codes onto them.
 */
package sbs.bluetech.lostguard.recovery

enum class PlanTier(val label: String) {
    FREE("Free"),
    GUARD("Guard"),
    MAX("Max"),
}
