/*
 * Maps plan code and scope strings onto a tier and a mode, falling back to FREE and PERSONAL for
 * anything unmatched.
 */
package sbs.bluetech.lostguard.recovery

fun planTier(code: String): PlanTier = when {
    code == "MAX" || code.endsWith("_MAX") -> PlanTier.MAX
    code == "GUARD" || code == "PERSONAL" || code.endsWith("_GUARD") -> PlanTier.GUARD
    else -> PlanTier.FREE
}

fun planMode(scope: String, code: String): PlanMode = when {
    // Family is tested first, so scope FAMILY with code ORG_TEAM yields FAMILY.
    scope == "FAMILY" || code.startsWith("FAMILY_") -> PlanMode.FAMILY
    scope == "BUSINESS" || code.startsWith("ORG_") || code == "BUSINESS" -> PlanMode.ORGANIZATION
    else -> PlanMode.PERSONAL
}
