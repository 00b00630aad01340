/*
 * Ties one OMID measurement session to an MRAID WebView. injectInto adds the OMID script to the
 * creative HTML and records whether that worked. onPageFinished then creates an HTML session only
 * if it did. Impression, obstruction and finish calls forward to that session, and they do nothing
 * when no session exists. finish clears the reference, so later forwarded calls also do nothing.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * Keeps MRAID renderer OMID wiring cohesive:
 * - injects OMID JS into the wrapped HTML
 * - creates OMID session when loading is complete (onPageFinished)
 * - provides exposure + lifecycle hooks
 */
internal class MraidOmidController(
    private val creativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val telemetry: RendererTelemetry
) {
    private var session: OmidAdSession? = null
    private var jsInjected: Boolean = false

    fun injectInto(wrappedHtml: String): String {
        val injection = omidManager.injectOmidJsIntoHtml(wrappedHtml)
        // The result is remembered so onPageFinished skips session creation when the script is
        // absent from the page.
        jsInjected = injection.injected
        if (!injection.injected) {
            telemetry.track("method_renderer_omid_js_injection_failed")
        }
        return injection.html
    }

    fun onPageFinished(webView: WebView) {
        // Create OMID session only after HTML finished loading.
        if (!jsInjected) return
        // The session is created only here, after the HTML has loaded with the script in place.
        session = sessionFactory.htmlSession(
            webView = webView,
            creativeInfo = creativeInfo,
            omidManager = omidManager,
            telemetry = telemetry
        )
    }

    fun fireImpression() {
        session?.fireImpression()
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        session?.addFriendlyObstruction(view, purpose, reason)
    }

    fun finish() {
        session?.finish()
        session = null
    }
}
