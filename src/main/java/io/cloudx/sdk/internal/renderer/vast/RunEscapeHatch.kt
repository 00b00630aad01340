package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * Escape hatch: after [timeout], if the video has not completed, exposes the skip control in the
 * UI state.
 */
internal suspend fun VastFullscreenAd.runEscapeHatch(timeout: Duration) {
    // Cancelling the calling coroutine during the delay stops the skip control from appearing.
    delay(timeout)
    // Reads videoCompleted after the wait, so a video that finished meanwhile keeps canSkip
    // unchanged.
    if (!videoCompleted) uiState.value = uiState.value.copy(canSkip = true)
}
