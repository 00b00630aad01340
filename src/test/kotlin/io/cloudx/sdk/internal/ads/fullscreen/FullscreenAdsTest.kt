/*
 * Runs interstitial, rewarded and app-open ads through the public CloudX API, from the stub
 * auction to onAdHidden, with the WebView side simulated. The test finds the WebView by the
 * JavaScript bridge the renderer registered, finishes its page load by hand and posts bridge
 * messages as if the page had sent them. Showing an ad starts an SDK activity by intent;
 * launchStarted picks up that intent and builds the activity, and the test drives its lifecycle
 * through to destroy. Events records listener calls in order, so each test asserts the exact
 * sequence. prepare must run first to clear bridge registrations and initialize the SDK.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.internal.renderer.StubMediaHostInterceptor
import io.cloudx.sdk.internal.renderer.idleUntil
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.mraid.MraidBridge
import io.cloudx.sdk.internal.renderer.postFromPage
import io.cloudx.sdk.internal.renderer.touch
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.renderer.vast.VastBridge
import io.cloudx.sdk.testutil.SharedStubServer
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.AuctionHandler
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.StubResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Interstitial, rewarded and app-open ads created through [CloudX], from stub bid to hidden. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class FullscreenAdsTest : StubServerTest() {

    @Before
    fun prepare() {
        // Clears bridge registrations from earlier tests, so bridgedWebView finds only this test's
        // WebView.
        ShadowWebViewCompat.reset()
        RendererAssets.ensureLoadable(context)
        // A null error means initialization succeeded; every test needs it.
        assertNull(initialize("stub-app-key").error)
    }

    @Test
    fun interstitialShowsHtmlBidInMraidActivity() {
        val ad = CloudX.createInterstitial("stub-interstitial")
        // The listener is set before load so that the loaded call is recorded.
        val events = Events().also { ad.listener = it }
        showHtmlAd(ad, events)
    }

    @Test
    fun appOpenShowsHtmlBidInMraidActivity() {
        val ad = CloudX.createAppOpen("stub-app-open")
        val events = Events().also { ad.listener = it }
        showHtmlAd(ad, events)
    }

    @Test
    fun rewardedShowsVastBidInVastActivity_andRewards10Coins() {
        // Must run before load so that this test's auction is answered by the rewriting handler.
        routeVastMediaThroughHttpsHost()
        val ad = CloudX.createRewarded("stub-rewarded")
        val events = Events().also { ad.listener = it }

        ad.load()
        val webView = bridgedWebView(VastBridge.NAME)
        // Delivers onPageFinished by hand once the markup has been loaded, so the renderer can go
        // on to report the ad as loaded.
        finishPageLoad(webView)
        idleUntil("onAdLoaded") { "loaded" in events.calls }
        assertTrue(ad.isAdReady())

        ad.show(hostActivity())
        // show only starts an intent; the activity exists once the test builds it from that
        // intent.
        val activity = launchStarted(VastAdActivity::class.java)
        idleUntil("onAdDisplayed") { "displayed" in events.calls }

        // Reports playback as started before the click, as the video page would.
        postFromPage(webView, VastBridge.NAME, """{"event":"playing"}""")
        // Clicks the on-screen Learn More control in the activity, not through a bridge message.
        activity.get().findView { it is TextView && it.text == "Learn More" }.performClick()
        idleUntil("onAdClicked") { "clicked" in events.calls }
        // The ended event comes before close, and the asserted order puts rewarded before hidden.
        postFromPage(webView, VastBridge.NAME, """{"event":"ended"}""")
        activity.get().findView { it.contentDescription == "Close ad" }.performClick()
        // Runs the activity through pause, stop and destroy; onAdHidden is awaited afterwards.
        activity.pause().stop().destroy()

        idleUntil("onAdHidden") { "hidden" in events.calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "rewarded", "hidden"), events.calls)
        // The amount and label are the reward the stub server configures for stub-rewarded.
        assertEquals(10 to "coins", events.reward!!.amount to events.reward!!.label)
        ad.destroy()
    }

    @Test
    fun showBeforeLoadFailsWithAdNotReady() {
        val ad = CloudX.createInterstitial("stub-interstitial")
        val events = Events().also { ad.listener = it }

        // Show is called with no load, so display fails and no other listener call appears.
        ad.show(hostActivity())

        idleUntil("onAdDisplayFailed") { "displayFailed" in events.calls }
        assertEquals(listOf("displayFailed"), events.calls)
        // code.code is the numeric error code; the test expects 400 for a show before the ad is
        // ready.
        assertEquals(400, events.error!!.code.code)
        ad.destroy()
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Loads [ad]'s HTML bid, shows it in [MraidAdActivity], clicks it and closes it. */
    private fun showHtmlAd(ad: CloudXFullscreenAd<*>, events: Events) {
        ad.load()
        val webView = bridgedWebView(MraidBridge.NAME)
        finishPageLoad(webView)
        idleUntil("onAdLoaded") { "loaded" in events.calls }
        assertTrue(ad.isAdReady())

        ad.show(hostActivity())
        val activity = launchStarted(MraidAdActivity::class.java)
        idleUntil("onAdDisplayed") { "displayed" in events.calls }

        // Touches the WebView first, so the open message that follows comes after a user gesture.
        touch(webView)
        postFromPage(webView, MraidBridge.NAME, """{"action":"open","url":"https://example.com/landing"}""")
        idleUntil("onAdClicked") { "clicked" in events.calls }
        // The page's close action ends the display; the activity is then torn down by hand.
        postFromPage(webView, MraidBridge.NAME, """{"action":"close"}""")
        activity.pause().stop().destroy()

        idleUntil("onAdHidden") { "hidden" in events.calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), events.calls)
        ad.destroy()
    }

    /** The stub's VAST points at its http base URL, which the renderer refuses; move it to the https test host. */
    private fun routeVastMediaThroughHttpsHost() {
        // Delegates to the default auction handler and rewrites only 200 responses; any other
        // answer passes through unchanged.
        val auction = AuctionHandler(server)
        server.handlers[StubPaths.AUCTION] = { request ->
            val response = auction(request)
            if (response.status != 200) {
                response
            } else {
                val json = JSONObject(response.body)
                val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
                // Replaces every occurrence of the server's base URL inside the VAST markup with
                // the interceptor's https base URL.
                bid.put("adm", bid.getString("adm").replace(server.baseUrl, StubMediaHostInterceptor.BASE_URL))
                StubResponse.json(json.toString())
            }
        }
        // Answers the media path with a small body typed video/mp4, so the player's fetch of the
        // rewritten URL gets a response.
        server.handlers["/media/stub-video.mp4"] = {
            StubResponse(200, "stand-in video bytes", mapOf("Content-Type" to "video/mp4"))
        }
    }

    /**
     * Each call builds and sets up a new plain activity to show the ad from.
     */
    private fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The WebView the renderer registered [bridgeName] on, once the load got that far. */
    private fun bridgedWebView(bridgeName: String): WebView {
        // Waits until any WebView has that bridge, then takes the last one registered under that
        // name.
        idleUntil("$bridgeName registration") { ShadowWebViewCompat.listeners.any { it.name == bridgeName } }
        return ShadowWebViewCompat.listeners.last { it.name == bridgeName }.webView
    }

    private fun finishPageLoad(webView: WebView) {
        // Waits for the renderer's loadDataWithBaseURL call, so onPageFinished never arrives
        // before any content.
        idleUntil("HTML load") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://appassets.androidplatform.net/")
    }

    /** Builds the [activityClass] activity the SDK started, from the app's next started intent. */
    private fun <T : Activity> launchStarted(activityClass: Class<T>): ActivityController<T> {
        val app = shadowOf(context as Application)
        var intent: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so the also block keeps it
        // while the lambda returns only whether one arrived.
        idleUntil("${activityClass.simpleName} start") { app.nextStartedActivity?.also { intent = it } != null }
        // Fails if the SDK started an activity other than the expected one.
        assertEquals(activityClass.name, intent?.component?.className)
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    private fun Activity.findView(match: (View) -> Boolean): View {
        // Searches depth-first from the window's decor view, checking each view before its
        // children; the first match wins.
        fun search(view: View): View? {
            if (match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        return search(window.decorView) ?: throw AssertionError("No matching view")
    }

    /** Records the listener calls of all three formats. */
    private class Events : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
        /**
         * Copy-on-write, so idleUntil can read the list while listener calls append.
         */
        val calls: MutableList<String> = CopyOnWriteArrayList()
        /**
         * Holds the latest load or display error; reward likewise holds the latest reward.
         */
        var error: CloudXError? = null
        var reward: CloudXReward? = null

        override fun onAdLoaded(cloudXAd: CloudXAd) { calls += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            error = cloudXError
            calls += "loadFailed"
        }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { calls += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
            error = cloudXError
            calls += "displayFailed"
        }
        override fun onAdClicked(cloudXAd: CloudXAd) { calls += "clicked" }
        override fun onAdHidden(cloudXAd: CloudXAd) { calls += "hidden" }
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
            this.reward = reward
            calls += "rewarded"
        }
    }
}
