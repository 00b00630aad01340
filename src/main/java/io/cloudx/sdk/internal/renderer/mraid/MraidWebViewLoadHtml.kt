/*
 * Prepares a fresh set of document-start scripts, loads the wrapped HTML with OMID markup
 * injected, and then suspends until the client flows show either a finished page or an
 * unrecoverable error. If the scripts can't be installed or the load call throws, it fails early
 * without waiting. OMID is told about the finished page only when the load succeeds.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

// Installs the document-start scripts with the advertising ID, loads the wrapped MRAID HTML into the WebView,
// and suspends until the page finishes loading or fails.

internal class MraidWebViewLoadHtml(
    private val webView: MraidWebView,
    private val advertisingId: String,
    private val lat: Boolean,
    private val html: String,
) {

    internal suspend fun invoke(): CXResult<Unit> {
        // Scripts from an earlier load are removed before new ones are installed.
        webView.documentStartScripts.remove()

        // A null result means the WebView can't install document-start scripts, so nothing is
        // loaded.
        val docStart = webView.installDocumentStartScripts(advertisingId, lat)
            ?: return RendererError.DocumentStartScriptUnsupported("MraidWebView").toCloudXError().toFailure()
        webView.documentStartScripts.replace(docStart)

        try {
            val wrappedHtml = html.wrapMarkupAsHtmlDocument()
            // The start is marked before the load call, so the timings include the whole load.
            webView.webViewClientImpl.markPageLoadStarted()
            webView.loadDataWithDefaultBaseUrl(webView.omid.injectInto(wrappedHtml))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            webView.logger.e("Failed to load HTML: $e")
            return RendererError.LoadCallFailed("MraidWebView", e).toCloudXError().toFailure()
        }

        // combine emits each time either flag changes, and first waits for the first pair with
        // either flag true; if both are true, the page counts as loaded.
        val loaded = combine(
            webView.webViewClientImpl.isPageLoaded,
            webView.webViewClientImpl.hasUnrecoverableError,
        ) { isLoaded, hasError -> isLoaded to hasError }
            .first { (isLoaded, hasError) -> isLoaded || hasError }
            .first

        // The generic error is used only when the flag was raised with no error stored.
        if (!loaded) {
            return (
                webView.webViewClientImpl.lastLoadError.value
                    ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
                ).toFailure()
        }

        webView.omid.onPageFinished(webView)
        return Unit.toSuccess()
    }
}
