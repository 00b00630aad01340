/*
 * Drives native ads end to end through the public CloudX API against the stub ad server. A native
 * loader's ad is rendered into an app-supplied layout and clicked. An auction with no content
 * surfaces as a load failure. An MREC banner whose bid is rewritten to native markup shows a
 * CloudXNativeAdView. Each test relies on the @Before step having initialized the SDK, and every
 * loader or banner it creates goes into toDestroy so the @After step releases it. Waiting works by
 * polling recorder lists while advancing the Robolectric main looper, because SDK callbacks and
 * timers run only when that looper is idled.
 */
package io.cloudx.sdk

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.internal.telemetry.ShadowWebViewFinishingPages
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.AuctionHandler
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.StubResponse
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Native ads (own layout and native-in-banner) through [CloudX] against the stand-in ad server. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowWebViewFinishingPages::class])
class CloudXNativeAdTest : StubServerTest() {

    /**
     * Runs the tasks already due on the main looper without moving its clock; used after render so
     * the view binding has happened before the asserts.
     */
    private val idleMain: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Every loader and banner a test creates is added here, and destroyAds destroys all of them
     * after each test.
     */
    private val toDestroy = mutableListOf<CloudXDestroyable>()

    /**
     * Collects native listener callbacks in copy-on-write lists, so waitFor can read them while
     * callbacks append.
     */
    private class NativeRecorder : CloudXNativeAdListener {
        val loaded = CopyOnWriteArrayList<CloudXAd>()
        val failed = CopyOnWriteArrayList<CloudXError>()
        val clicked = CopyOnWriteArrayList<CloudXAd>()
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { loaded += ad }
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { failed += error }
        override fun onNativeAdClicked(ad: CloudXAd) { clicked += ad }
    }

    @Before
    fun initializeSdk() {
        // Clears the WebView shadow's recorded state from earlier tests before this test's SDK
        // setup runs.
        ShadowWebViewCompat.reset()
        // Prepares the renderer assets in the test context before any ad loads.
        RendererAssets.ensureLoadable(context)
        // A null error means initialization succeeded; every test below assumes an initialized
        // SDK.
        assertNull(initialize("stub-app-key").error)
    }

    @After
    fun destroyAds() {
        toDestroy.forEach { it.destroy() }
    }

    /**
     * Evaluates done repeatedly until it returns true, and throws AssertionError naming what once
     * timeoutMs (15 s by default) of wall-clock time has passed.
     */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            // Moves the main looper's clock on too, so the SDK's polling and timers run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives work off the main thread time to progress between looper
            // passes.
            Thread.sleep(10)
        }
    }

    /**
     * Uses the SDK's MREC native-in-banner layout as if it were the app's own layout. Each asset
     * is mapped to a view id, and render fills those views.
     */
    private fun appBinder(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .build()

    @Test
    fun nativeAdLoadsRendersIntoAppLayoutAndReportsClick() {
        val loader = CloudX.createNativeAdLoader("stub-native")
        toDestroy += loader
        val recorder = NativeRecorder()
        loader.nativeAdListener = recorder

        loader.loadAd()
        // loadAd is asynchronous. The first loaded ad is the one rendered and clicked below.
        waitFor("onNativeAdLoaded") { recorder.loaded.isNotEmpty() }
        val ad = recorder.loaded.first()
        assertEquals(CloudXAdFormat.NATIVE, ad.adFormat)
        assertEquals("Stub native ad", ad.nativeAd?.title)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = CloudXNativeAdView(activity, appBinder())
        // The ad view is attached to a set-up activity before render, as an app would show it.
        activity.setContentView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        loader.render(adView, ad)
        idleMain()

        // Title, body and call-to-action texts are those the stub server sends for unit
        // stub-native.
        assertEquals("Stub native ad", adView.titleView?.text?.toString())
        assertEquals("Native ad from the stand-in server (stub-native)", adView.bodyView?.text?.toString())
        assertEquals("Learn more", (adView.callToActionView as? android.widget.TextView)?.text?.toString())

        // Clicks count once the impression has fired.
        waitFor("impression") { server.requestsTo(StubPaths.EVENTS.getValue("sdkImpressionEndpointURL")).isNotEmpty() }
        // performClick on the call-to-action view must reach onNativeAdClicked; waitFor then polls
        // for it.
        adView.callToActionView!!.performClick()
        waitFor("onNativeAdClicked") { recorder.clicked.isNotEmpty() }
    }

    @Test
    fun nativeLoadFailsWhenTheServerHasNoFill() {
        // Replaces the auction handler so every request gets an empty no-content answer.
        server.handlers[StubPaths.AUCTION] = { StubResponse.noContent() }
        val loader = CloudX.createNativeAdLoader("stub-native")
        toDestroy += loader
        val recorder = NativeRecorder()
        loader.nativeAdListener = recorder

        loader.loadAd()
        waitFor("onNativeAdLoadFailed") { recorder.failed.isNotEmpty() }
        // A failed load must not also have reported a loaded ad.
        assertTrue(recorder.loaded.isEmpty())
    }

    @Test
    fun nativeInBannerShowsInTheBannerView() {
        // The stand-in answers the banner unit with a native creative.
        val auction = AuctionHandler(server)
        // Wraps the default auction handler. It takes the bid it produces for the unit, then
        // rewrites the first bid's adm, mtype and creative_type so the SDK handles it as a native
        // creative.
        server.handlers[StubPaths.AUCTION] = { request ->
            val response = auction(request)
            val json = JSONObject(response.body)
            val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
            bid.put("mtype", 4).put("adm", nativeAdm())
            bid.getJSONObject("ext").getJSONObject("cloudx").put("creative_type", "NATIVE")
            StubResponse.json(json.toString())
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = CloudX.createMREC(activity, "stub-mrec")
        toDestroy += banner
        val loaded = CopyOnWriteArrayList<CloudXAd>()
        banner.setListener(object : CloudXAdViewListener {
            override fun onAdLoaded(ad: CloudXAd) { loaded += ad }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = Unit
            override fun onAdClicked(ad: CloudXAd) = Unit
        })
        // The banner is sized 300 by 250 dp converted to pixels; at density 2.0 that is 600 by 500
        // px.
        val density = activity.resources.displayMetrics.density
        activity.setContentView(
            FrameLayout(activity).apply {
                addView(banner, FrameLayout.LayoutParams((300 * density).toInt(), (250 * density).toInt()))
            },
        )

        banner.load()
        waitFor("native-in-banner onAdLoaded") { loaded.isNotEmpty() }
        // Looks only at direct children of the banner for the native view; deeper descendants are
        // not searched.
        val nativeView = (0 until banner.childCount).map { banner.getChildAt(it) }
            .filterIsInstance<CloudXNativeAdView>().firstOrNull()
        assertNotNull("native view shown in the banner", nativeView)
        // These texts come from nativeAdm: the title asset, and the data asset of type 12 for the
        // call-to-action.
        assertEquals("Stub in-banner title", nativeView!!.titleView?.text?.toString())
        assertEquals("Install", (nativeView.callToActionView as android.widget.TextView).text.toString())
    }

    /**
     * Builds native markup JSON with a title asset, two data assets given by type and value, and a
     * click link.
     */
    private fun nativeAdm(): String = JSONObject().put(
        "native",
        JSONObject()
            .put(
                "assets",
                JSONArray()
                    .put(JSONObject().put("title", JSONObject().put("text", "Stub in-banner title")))
                    .put(JSONObject().put("data", JSONObject().put("type", 2).put("value", "Body text")))
                    .put(JSONObject().put("data", JSONObject().put("type", 12).put("value", "Install"))),
            )
            .put("link", JSONObject().put("url", "https://example.com")),
    ).toString()
}
