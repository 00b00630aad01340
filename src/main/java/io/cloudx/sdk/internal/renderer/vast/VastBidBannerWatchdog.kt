package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

import kotlinx.coroutines.delay

// Fails the banner if playback has not reached a terminal state within the timeout.
internal suspend fun VastBidBanner.runPlaybackWatchdog(timeout: Duration) {
    // Suspends for the whole timeout, so cancelling this coroutine also cancels the watchdog.
    delay(timeout)
    // Skips the failure path once the banner is destroyed or playback has ended.
    if (!destroyed && !playbackTerminal) {
        rendererTelemetry.track("renderer_render_failed", "post_load_failure", "io.cloudx.vast.media")
        fireDisplayErrorBeacon()
        failAfterLoad("Inline VAST playback stalled.")
        destroy()
    }
}
