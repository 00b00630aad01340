package io.cloudx.sdk.internal.renderer.mraid

// Destroys the WebView once the client reports it as unusable.

internal class MraidWebViewDestroyAction(
    private val webView: MraidWebView,
) : () -> Unit {

    /**
     * Passed to the client as its callback, so the render-process-gone handler can destroy the
     * WebView it cannot use.
     */
    override fun invoke() {
        webView.destroy()
    }
}
