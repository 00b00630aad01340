package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context

import kotlin.time.Duration

/**
 * Presentation seam for MRAID fullscreen (interstitial) creative presentation.
 */
internal interface FullscreenPresenter {

    /**
     * Presents [webView] fullscreen.
     *
     * @param context Context used for presentation.
     * @param webView The MRAID WebView to present.
     * @param closeButtonDelay Delay before the close button is shown.
     * @param onVisible Optional callback invoked once the creative is visible.
     */
    suspend fun present(
        context: Context,
        webView: MraidWebView,
        closeButtonDelay: Duration,
        onVisible: (() -> Unit)?,
    )
}
