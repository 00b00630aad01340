/*
 * Bundles what a fullscreen VAST container is given: the WebView to host, optional CTA text and
 * orientation, a StateFlow of overlay state and a listener for user actions. A VastPresenter takes
 * the bundle and suspends in present until the container is gone, so any step after that call runs
 * only once the ad is dismissed. The overlay reads VastContainerUiState to decide which controls
 * and which countdown to draw.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlinx.coroutines.flow.StateFlow

/** Everything the fullscreen VAST container needs: the WebView, overlay state and callbacks. */
internal class VastPresentation(
    val vastWebView: VastWebView,
    val ctaText: String?,
    val orientation: String?,
    val uiState: StateFlow<VastContainerUiState>,
    val listener: Listener,
    val telemetry: RendererTelemetry,
) {
    interface Listener {
        fun onVisible()
        fun onControlsReady(controls: VastOverlayControls)
        fun onSkip()
        fun onClose()
        fun onCtaClick()
        fun onVideoClick()
        fun onEndCardClick()
    }
}

/** Presents a [VastPresentation] and suspends until the container is gone. */
internal fun interface VastPresenter {
    suspend fun present(context: Context, presentation: VastPresentation)
}

/**
 * Overlay state of the fullscreen VAST container. A null [countdownSeconds] hides the countdown;
 * each action flag shows (and enables) its control.
 */
internal data class VastContainerUiState(
    val countdownSeconds: Int? = null,
    val countdownFraction: Float = 1f,
    val skipAction: Boolean = false,
    val closeAction: Boolean = false,
    val ctaAction: Boolean = false,
    val videoClickAction: Boolean = false,
    val endCardClickAction: Boolean = false,
)
