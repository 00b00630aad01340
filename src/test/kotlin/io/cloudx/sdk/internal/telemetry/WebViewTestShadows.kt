/*
 * Three Robolectric shadows, registered together through a test's `@Config`, that let the HTML
 * renderer get through a whole load. Feature checks report true, so the renderer takes its
 * `WebViewCompat` paths. The no-op shadow absorbs those calls. The WebView shadow then gives the
 * view a real frame and reports `onPageFinished` from inside `loadDataWithBaseURL`, so the
 * renderer's page-finished and viewability steps run without a real page.
 */
package io.cloudx.sdk.internal.telemetry

import android.view.View
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter

/*
 * Robolectric's WebView runs no page and has no WebView provider, so the SDK's HTML renderer could
 * never finish a load. These shadows let it: the webkit features the renderer needs count as
 * supported, their calls do nothing, and a page loaded from data finishes at once.
 */

/** Every webkit feature counts as supported. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeatureSupported {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(@Suppress("UNUSED_PARAMETER") feature: String): Boolean = true
    }
}

/** Document-start scripts and web message listeners are accepted and ignored. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompatNoOp {
    companion object {
        @JvmStatic
        @Implementation
        @Suppress("UNUSED_PARAMETER")
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler =
            ScriptHandler { }

        @JvmStatic
        @Implementation
        @Suppress("UNUSED_PARAMETER")
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) = Unit
    }
}

/**
 * A page loaded with `loadDataWithBaseURL` reports `onPageFinished` to the client straight away,
 * and the WebView takes the frame its parent lays it out in (the platform leaves that to the
 * missing WebView provider), so viewability can be measured.
 */
@Implements(WebView::class)
class ShadowWebViewFinishingPages : ShadowWebView() {
    /**
     * Robolectric injects the WebView this shadow stands for. It is needed to call `View`'s own
     * `setFrame` on it and to pass it to the client.
     */
    @RealObject
    private lateinit var realView: WebView

    /**
     * `directlyOn` runs `View`'s `setFrame` on the real object, skipping `ShadowWebView`. The
     * layout's left, top, right and bottom therefore become the view's size, and viewability can
     * measure it.
     */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        Shadow.directlyOn(
            realView, View::class.java, "setFrame",
            ClassParameter.from(Int::class.javaPrimitiveType, left),
            ClassParameter.from(Int::class.javaPrimitiveType, top),
            ClassParameter.from(Int::class.javaPrimitiveType, right),
            ClassParameter.from(Int::class.javaPrimitiveType, bottom),
        )

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // Calling `super` first keeps `ShadowWebView`'s own handling of the load.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // The callback runs synchronously, before `loadDataWithBaseURL` returns. A null base URL
        // is reported as `about:blank`, and with no client set nothing is called.
        webViewClient?.onPageFinished(realView, baseUrl ?: "about:blank")
    }
}
