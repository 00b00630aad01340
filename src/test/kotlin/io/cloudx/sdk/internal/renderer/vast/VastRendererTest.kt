/*
 * Robolectric tests that drive the VAST rewarded adapter from the factory through load, show, page
 * playback events and close, against a stub server. Each test builds an adapter, loads it, and
 * uses `idleUntil` to wait for the WebView that registered the VAST bridge and for listener calls.
 * It then asserts on the order of listener calls, on telemetry error codes and on counts of media
 * GETs. `stubVastAdm` moves the stub bid's URLs onto the https host served by the interceptor.
 * `serveMedia` must be installed before a load that should succeed.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.NoLoadParams
import io.cloudx.sdk.internal.renderer.NoShowParams
import io.cloudx.sdk.internal.renderer.RecordingAdapterListener
import io.cloudx.sdk.internal.renderer.RecordingTelemetry
import io.cloudx.sdk.internal.renderer.RendererRobolectricTest
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.StubMediaHostInterceptor
import io.cloudx.sdk.internal.renderer.idleUntil
import io.cloudx.sdk.internal.renderer.postFromPage
import io.cloudx.stub.server.StubResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VastRendererTest : RendererRobolectricTest() {

    /**
     * Compared by identity with `assertSame`, so the same object must reach the listener.
     */
    private val reward = object : CloudXReward {
        override val amount = 10
        override val label = "coins"
    }

    // ── Job ────────────────────────────────────────────────────────────────────

    @Test
    fun vastBidParsesFetchesMediaAndPlaysInVastAdActivity_endedRewards() {
        // The handler must exist before `load`, because loading fetches the media.
        serveMedia()
        val listener = RecordingAdapterListener()
        val adapter = createRewarded(stubVastAdm(), listener)

        adapter.load(NoLoadParams)
        val webView = vastWebView()
        // The page load is completed by hand before waiting for `onAdLoaded`.
        finishPageLoad(webView)
        idleUntil("onAdLoaded") { listener.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), listener.calls)
        assertEquals(1, server.requestsTo(MEDIA_PATH).count { it.method == "GET" })
        // The loaded markup points the player at the local media path, not at the remote URL.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains(VastWebView.MEDIA_PATH_PREFIX))
        assertRangedMediaRequestGetsOnlyItsBytes(webView)

        adapter.show(NoShowParams)
        val activity = launchStarted(VastAdActivity::class.java)
        idleUntil("onAdDisplayed") { "displayed" in listener.calls }
        // The WebView created during load must now sit inside the activity's window.
        assertSame(activity.get().window.decorView, webView.rootView)

        // "playing" then "ended" should reveal the close button and lead to "rewarded" before
        // "hidden".
        postFromPage(webView, VastBridge.NAME, """{"event":"playing"}""")
        postFromPage(webView, VastBridge.NAME, """{"event":"ended"}""")
        val close = activity.get().findViewByDescription("Close ad")
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()

        idleUntil("onAdHidden") { "hidden" in listener.calls }
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), listener.calls)
        assertSame(reward, listener.reward)
        adapter.destroy()

        // The released media stays cached: the next load of the same ad fetches nothing.
        ShadowWebViewCompat.reset()
        val again = RecordingAdapterListener()
        val second = createRewarded(stubVastAdm(), again)
        second.load(NoLoadParams)
        finishPageLoad(vastWebView())
        idleUntil("second onAdLoaded") { again.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), again.calls)
        // The count is still 1 after the second load.
        assertEquals(1, server.requestsTo(MEDIA_PATH).count { it.method == "GET" })
        second.destroy()
    }

    // ── Rules ──────────────────────────────────────────────────────────────────

    @Test
    fun dismissedBeforeEnded_hidesWithoutReward() {
        serveMedia()
        val listener = RecordingAdapterListener()
        val adapter = createRewarded(stubVastAdm(), listener)
        adapter.load(NoLoadParams)
        finishPageLoad(vastWebView())
        idleUntil("onAdLoaded") { listener.calls.isNotEmpty() }
        adapter.show(NoShowParams)
        val activity = launchStarted(VastAdActivity::class.java)
        idleUntil("onAdDisplayed") { "displayed" in listener.calls }

        // Before "ended" the close button is hidden, and `dismissCurrent` closes the ad instead.
        assertEquals(View.GONE, activity.get().findViewByDescription("Close ad").visibility)
        assertTrue(VastAdActivity.dismissCurrent())
        activity.pause().stop().destroy()

        idleUntil("onAdHidden") { "hidden" in listener.calls }
        // There is no "rewarded" entry, because playback never ended.
        assertEquals(listOf("loaded", "displayed", "hidden"), listener.calls)
        adapter.destroy()
    }

    @Test
    fun plainHttpMediaUrlIsRefusedWithoutFetching() {
        serveMedia()
        val listener = RecordingAdapterListener()
        val telemetry = RecordingTelemetry()
        // The stub's own markup points at its http base URL.
        val adapter = createRewarded(stubBid("stub-rewarded", "rewarded").first, listener, telemetry)

        adapter.load(NoLoadParams)

        idleUntil("onAdError") { listener.calls.isNotEmpty() }
        assertEquals(listOf("error"), listener.calls)
        // A plain http media URL fails with code 403 and no media request is sent.
        assertTrue(telemetry.has("renderer_vast_error_code", "403"))
        assertTrue(server.requestsTo(MEDIA_PATH).isEmpty())
        adapter.destroy()
    }

    @Test
    fun mediaFetchFailureFailsTheLoadWith401() {
        // No handler for the media path: the stub answers 404.
        val listener = RecordingAdapterListener()
        val telemetry = RecordingTelemetry()
        val adapter = createRewarded(stubVastAdm(), listener, telemetry)

        adapter.load(NoLoadParams)

        idleUntil("onAdError") { listener.calls.isNotEmpty() }
        assertEquals(listOf("error"), listener.calls)
        // A 404 on the media fetch maps to code 401 after exactly one GET, and no bridge listener
        // is left registered.
        assertTrue(telemetry.has("renderer_vast_error_code", "401"))
        assertEquals(1, server.requestsTo(MEDIA_PATH).count { it.method == "GET" })
        assertTrue(ShadowWebViewCompat.listeners.none { it.name == VastBridge.NAME })
        adapter.destroy()
    }

    @Test
    fun showBeforeLoadIsRefusedAsNotReady() {
        val listener = RecordingAdapterListener()
        val adapter = createRewarded(stubVastAdm(), listener)

        adapter.show(NoShowParams)

        // Checked without idling, so the refusal arrives synchronously from `show`.
        assertEquals(listOf("error"), listener.calls)
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, listener.error?.code)
        assertFalse(adapter.isAdReady())
        adapter.destroy()
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** The stub's rewarded VAST bid, its URLs moved to the https host the test interceptor serves. */
    private fun stubVastAdm(): String {
        val (adm, type) = stubBid("stub-rewarded", "rewarded")
        assertEquals(CreativeType.VAST, type)
        // Replaces every occurrence of the server's base URL.
        return adm.replace(server.baseUrl, StubMediaHostInterceptor.BASE_URL)
    }

    /** The player's ranged request for the cached media gets exactly the bytes of its range. */
    private fun assertRangedMediaRequestGetsOnlyItsBytes(webView: WebView) {
        // Takes the first local media URL in the loaded markup, stopping at a quote.
        val mediaUrl = Regex("https://appassets\\.androidplatform\\.net${VastWebView.MEDIA_PATH_PREFIX}[^\"']+")
            .find(shadowOf(webView).lastLoadDataWithBaseURL.data)!!.value
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(mediaUrl)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            // `bytes=0-4` is inclusive, so the range is five bytes. A correct answer is a 206 with
            // `Content-Length` 5 and the first five characters of the served body.
            override fun getRequestHeaders() = mapOf("Range" to "bytes=0-4")
        }

        // Calls the client's interceptor directly, as the WebView would for a subresource.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!

        assertEquals(206, response.statusCode)
        assertEquals("5", response.responseHeaders["Content-Length"])
        assertEquals("stand", response.data.readBytes().decodeToString())
    }

    private fun serveMedia() {
        // Every request to the media path gets this body as `video/mp4`.
        server.handlers[MEDIA_PATH] = {
            StubResponse(200, "stand-in video bytes", mapOf("Content-Type" to "video/mp4"))
        }
    }

    private fun createRewarded(
        adm: String,
        listener: RecordingAdapterListener,
        telemetry: RecordingTelemetry = RecordingTelemetry(),
    ): CloudXRewardedAdapter = CloudXRendererRewardedFactory.create(
        context, adm, reward, listener.rewarded, CreativeType.VAST, null, telemetry,
    )

    /** The WebView the VAST bridge was registered on, once the load pipeline got that far. */
    private fun vastWebView(): WebView {
        idleUntil("VAST bridge registration") { ShadowWebViewCompat.listeners.any { it.name == VastBridge.NAME } }
        // Uses the most recent registration, in case earlier ones remain.
        return ShadowWebViewCompat.listeners.last { it.name == VastBridge.NAME }.webView
    }

    private fun android.app.Activity.findViewByDescription(description: String): View {
        // A depth-first search in pre-order that returns the first view whose description matches.
        fun search(view: View): View? {
            if (view.contentDescription == description) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        // Throws `AssertionError` so that a missing view fails the test with the description in
        // the message.
        return search(window.decorView) ?: throw AssertionError("No view described as '$description'")
    }

    private companion object {
        /**
         * The media path served by `serveMedia`, and the path whose GETs the tests count.
         */
        const val MEDIA_PATH = "/media/stub-video.mp4"
    }
}
