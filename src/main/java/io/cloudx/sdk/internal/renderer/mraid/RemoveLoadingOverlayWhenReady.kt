package io.cloudx.sdk.internal.renderer.mraid

import android.widget.FrameLayout
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Suspends until the creative is ready or an unrecoverable error occurs,
 * then removes the loading overlay.
 */
internal suspend fun MraidAdActivity.removeLoadingOverlayWhenReady(
    webView: MraidWebView,
    root: FrameLayout,
    loadingOverlay: LoadingOverlay
) {
    //todo consider to move loading overlay removal to Creative's "state(READY)" observation instead
    MraidAdActivity.creativeReady.combine(webView.hasUnrecoverableError) { creativeLoaded, hasUnrecoverableError ->
        creativeLoaded || hasUnrecoverableError
    }.first { it }

    // remove loading overlay when creative ready or unrecoverable error occurred
    root.removeView(loadingOverlay)
}
