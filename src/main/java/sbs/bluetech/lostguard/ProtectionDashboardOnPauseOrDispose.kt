package sbs.bluetech.lostguard

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returned from a resume/pause effect; the lifecycle runs it on pause or when the effect leaves
 * composition.
 */
internal class ProtectionDashboardOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to release when the dashboard is paused or disposed.
    override fun runPauseOrOnDisposeEffect() {
    }
}
