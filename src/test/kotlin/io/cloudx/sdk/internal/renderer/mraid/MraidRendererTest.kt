/*
 * Runs the MRAID renderer end to end under Robolectric. It takes HTML bids from the stub server's
 * auction, builds inline and interstitial adapters through the renderer factories, and drives
 * their WebViews through the shadowed bridge and page-load hooks. Each test finds the adapter's
 * WebView as the last one an MraidBridge listener was registered on, finishes its page load, then
 * posts bridge messages as the page would and checks the recorded listener calls and telemetry.
 * The interstitial case also launches MraidAdActivity and runs its lifecycle to destroy so the
 * hidden callback can be observed.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.NoLoadParams
import io.cloudx.sdk.internal.renderer.NoShowParams
import io.cloudx.sdk.internal.renderer.RecordingAdapterListener
import io.cloudx.sdk.internal.renderer.RecordingTelemetry
import io.cloudx.sdk.internal.renderer.RendererRobolectricTest
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.idleUntil
import io.cloudx.sdk.internal.renderer.postFromPage
import io.cloudx.sdk.internal.renderer.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MraidRendererTest : RendererRobolectricTest() {

    // ── Jobs ───────────────────────────────────────────────────────────────────

    @Test
    fun htmlBidFromStubRendersInInlineView() {
        // loadInline has already finished the page load, but onAdLoaded can still arrive later,
        // hence the wait.
        val inline = loadInline()

        idleUntil("onAdLoaded") { inline.listener.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), inline.listener.calls)
        // The view passed to onAdLoaded is the very WebView the bridge was registered on, not a
        // wrapper.
        assertSame(inline.webView, inline.listener.loadedView)
        assertEquals(View.VISIBLE, inline.webView.visibility)
        inline.adapter.destroy()
    }

    @Test
    fun htmlBidShowsInMraidAdActivity_openClicksAndCloseHides() {
        val (adm, type) = stubBid("stub-interstitial", "interstitial")
        val listener = RecordingAdapterListener()
        val adapter = CloudXRendererInterstitialFactory.create(
            context, adm, listener.interstitial, type, null, RecordingTelemetry(),
        )
        // Read right after create, because mraidWebView takes the most recent MraidBridge
        // registration.
        val webView = mraidWebView()
        adapter.load(NoLoadParams)
        finishPageLoad(webView)
        // Order matters: load starts the HTML load, finishPageLoad completes it, and only then is
        // loaded awaited.
        idleUntil("onAdLoaded") { "loaded" in listener.calls }

        adapter.show(NoShowParams)
        // show only asks for the activity to start; launchStarted finds that intent and brings the
        // activity up.
        val activity = launchStarted(MraidAdActivity::class.java)
        idleUntil("onAdDisplayed") { "displayed" in listener.calls }
        // The WebView has been attached to the activity's window, so its root view is that
        // window's decor view.
        assertSame(activity.get().window.decorView, webView.rootView)

        // The touch records user activation; without it the open below is blocked, as
        // openWithoutUserTouchIsBlocked shows.
        touch(webView)
        postFromPage(webView, MraidBridge.NAME, """{"action":"open","url":"https://example.com/landing"}""")
        assertEquals("clicked", listener.calls.last())

        // close finishes the activity, but hidden is awaited only after the lifecycle below has
        // run to destroy.
        postFromPage(webView, MraidBridge.NAME, """{"action":"close"}""")
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()
        idleUntil("onAdHidden") { "hidden" in listener.calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), listener.calls)
        adapter.destroy()
    }

    // ── Rules ──────────────────────────────────────────────────────────────────

    @Test
    fun mraidRuntimeIsInjectedAtDocumentStart_andRemovedOnDestroy() {
        val inline = loadInline()
        idleUntil("onAdLoaded") { inline.listener.calls.isNotEmpty() }

        // Filtered by identity because the shadow list holds scripts from every WebView created
        // during the test.
        val scripts = ShadowWebViewCompat.scripts.filter { it.webView === inline.webView }
        assertTrue(scripts.isNotEmpty())
        // The MRAID runtime comes first and is limited to the app-asset origin.
        assertEquals(setOf("https://appassets.androidplatform.net"), scripts.first().origins)
        assertTrue(scripts.first().script.contains("_internal"))
        // The ad HTML is loaded under the same app-asset base URL that the runtime script is
        // restricted to, and it carries the stub's markup.
        val load = shadowOf(inline.webView).lastLoadDataWithBaseURL
        assertEquals("https://appassets.androidplatform.net/", load.baseUrl)
        assertTrue(load.data.contains("stub-ad"))
        inline.adapter.destroy()
        // Destroy must call remove() on as many handlers as were added for this WebView, which the
        // counts compare.
        idleUntil("scripts removed on destroy") {
            ShadowWebViewCompat.removedScripts.count { it.webView === inline.webView } == scripts.size
        }
    }

    @Test
    fun mainFrameLoadErrorFailsTheLoad() {
        val listener = RecordingAdapterListener()
        val adapter = createInline(listener, RecordingTelemetry())
        val webView = mraidWebView()
        adapter.load(NoLoadParams)
        // Only the load call is awaited; onPageFinished is never delivered, so the error arrives
        // before the page finishes.
        idleUntil("HTML load") { shadowOf(webView).lastLoadDataWithBaseURL != null }

        // The deprecated (errorCode, description, failingUrl) overload is called with the main
        // document's app-asset URL.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", "https://appassets.androidplatform.net/")

        // The error is the only callback; loaded never fires.
        idleUntil("onAdError") { listener.calls.isNotEmpty() }
        assertEquals(listOf("error"), listener.calls)
        adapter.destroy()
    }

    @Test
    fun openWithoutUserTouchIsBlocked() {
        val inline = loadInline()
        idleUntil("onAdLoaded") { inline.listener.calls.isNotEmpty() }

        // No touch came first, so this open lacks user activation.
        postFromPage(inline.webView, MraidBridge.NAME, """{"action":"open","url":"https://example.com"}""")

        assertFalse("clicked" in inline.listener.calls)
        // Blocked opens still leave a trace in telemetry, with the reason.
        assertTrue(inline.telemetry.has("renderer_click_blocked", "user_activation_required"))
        inline.adapter.destroy()
    }

    @Test
    fun inlineOpenAfterTouchClicks_butSubframeMessagesAreIgnored() {
        val inline = loadInline()
        idleUntil("onAdLoaded") { inline.listener.calls.isNotEmpty() }
        touch(inline.webView)

        val open = """{"action":"open","url":"https://example.com"}"""
        // A subframe message is dropped even after a touch, while the same message from the main
        // frame below clicks, so the frame check alone stopped the first one.
        postFromPage(inline.webView, MraidBridge.NAME, open, isMainFrame = false)
        assertFalse("clicked" in inline.listener.calls)

        postFromPage(inline.webView, MraidBridge.NAME, open)
        assertEquals(listOf("loaded", "clicked"), inline.listener.calls)
        inline.adapter.destroy()
    }

    @Test
    fun closeOnInlinePlacementIsRejected() {
        val inline = loadInline()
        idleUntil("onAdLoaded") { inline.listener.calls.isNotEmpty() }

        postFromPage(inline.webView, MraidBridge.NAME, """{"action":"close"}""")

        // Closing is rejected for an inline placement: no hidden call follows, only a telemetry
        // event.
        assertEquals(listOf("loaded"), inline.listener.calls)
        assertTrue(inline.telemetry.has("method_renderer_mraid_close_rejected"))
        inline.adapter.destroy()
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private class Inline(
        val adapter: CloudXAdViewAdapter,
        val webView: WebView,
        val listener: RecordingAdapterListener,
        val telemetry: RecordingTelemetry,
    )

    /**
     * Asserts the banner bid is HTML so the MRAID path is the one exercised; 320x50 is the size
     * sent in the auction request.
     */
    private fun createInline(listener: RecordingAdapterListener, telemetry: RecordingTelemetry): CloudXAdViewAdapter {
        val (adm, type) = stubBid("stub-banner", "banner", 320, 50)
        assertEquals(CreativeType.HTML, type)
        return CloudXRendererAdViewFactory.create(
            context, adm, listener.adView, type, null, CloudXAdViewSize.Standard, telemetry,
        )
    }

    /** Creates the inline adapter for the stub's banner bid, loads it and finishes the page load. */
    private fun loadInline(): Inline {
        val listener = RecordingAdapterListener()
        val telemetry = RecordingTelemetry()
        val adapter = createInline(listener, telemetry)
        val webView = mraidWebView()
        // The WebView is read before load, since the bridge exists once create returns.
        adapter.load(NoLoadParams)
        finishPageLoad(webView)
        return Inline(adapter, webView, listener, telemetry)
    }

    /** The WebView of the adapter just created: the one its MRAID bridge was registered on. */
    private fun mraidWebView(): WebView =
        ShadowWebViewCompat.listeners.last { it.name == MraidBridge.NAME }.webView
}
