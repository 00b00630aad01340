package io.cloudx.sdk.internal.renderer.vast

/**
 * Collects the visibility tracker and folds each exposure state into the impression gate: the view
 * counts as visible when at least 50% of it is exposed.
 */
internal suspend fun VastFullscreenAd.collectVisibility() {
    // Suspends for as long as the flow emits; exactly 50% counts as visible.
    visibilityTracker.exposure.collect { exposure ->
        impressionGate.onVisibilityChanged(
            exposure.exposedPercentage >= VastFullscreenAd.VIEWABLE_IMPRESSION_VISIBLE_PERCENT
        )
    }
}
