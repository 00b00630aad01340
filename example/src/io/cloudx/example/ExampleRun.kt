/*
 * ExampleRunApplication points the SDK at the stub server before anything runs. It then starts the
 * manifest's androidx.startup initializers by hand on a fresh AppInitializer. ExampleRun rewrites
 * the stub's auction replies so VAST media comes from the https test host, then launches
 * ExampleActivity. It then steps the main looper until every expected log prefix has appeared.
 * Along the way it builds any MRAID or VAST ad activity the SDK starts, feeds the video bridge
 * playing and ended events for the rewarded ad, and clicks each close button once it is visible.
 */
package io.cloudx.example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.internal.renderer.StubMediaHostInterceptor
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.postFromPage
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.renderer.vast.VastBridge
import io.cloudx.sdk.internal.telemetry.ShadowWebViewFinishingPages
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.testutil.SharedStubServer
import io.cloudx.stub.server.AuctionHandler
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.StubResponse
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * App start for the example run: the SDK points at the stand-in ad server, VAST media on the https
 * test host is routed to it, and the manifest's androidx.startup provider runs as at process start.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
class ExampleRunApplication : Application() {
    /**
     * Runs before onCreate, so the interceptor list and the stub endpoint are already set when the
     * startup initializers run.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Routes VAST media requests for the https test host to the stub server.
        CXDebugConfig.debugHttpInterceptors = listOf(StubMediaHostInterceptor)
        SharedStubServer.pointSdkAtStub()
    }

    override fun onCreate() {
        // Nulls AppInitializer's static sInstance through reflection, so the provider attached
        // below builds its initializer for this application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Clears the HTTP client's record of prewarmed hosts, so hosts are prewarmed again for
        // this application.
        CloudXHttpClient.resetPrewarmedHostsForTest()
        // GET_META_DATA is needed because InitializationProvider finds its initializers through
        // the provider's meta-data entries.
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java),
            PackageManager.GET_META_DATA,
        )
        // attachInfo calls the provider's onCreate, which runs the listed initializers before
        // super.onCreate, as a ContentProvider does at process start.
        InitializationProvider().attachInfo(this, info)
        super.onCreate()
    }
}

/**
 * Runs [ExampleActivity] under Robolectric against the stand-in ad server (not a unit test: run it
 * with `-Dtest=ExampleRun`). Drives the main looper until every expected callback has printed,
 * opening the ad activities the SDK starts and closing them as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = ExampleRunApplication::class,
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowWebViewFinishingPages::class],
)
/**
 * A single test method that drives the whole example to completion or fails with the prefixes
 * still missing.
 */
class ExampleRun {

    /**
     * Prefixes matched with startsWith, so the describe suffix is ignored. Order is not checked:
     * each prefix just has to appear in some line.
     */
    private val expected = listOf(
        "init: onInitialized",
        "banner: onAdLoaded",
        "interstitial: onAdLoaded", "interstitial: onAdDisplayed", "interstitial: onAdHidden",
        "rewarded: onAdLoaded", "rewarded: onAdDisplayed", "rewarded: onUserRewarded", "rewarded: onAdHidden",
        "native: onNativeAdLoaded",
    )

    /**
     * Resets the shared stub and WebView shadow state, launches the activity and loops until every
     * prefix is logged or 120 s of wall time pass.
     */
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The stub is reset before serveVastMediaOverHttps installs its handlers, so those
        // handlers stay in place.
        SharedStubServer.reset()
        serveVastMediaOverHttps()
        ShadowWebViewCompat.reset()
        // Makes the renderer's assets loadable before any ad activity needs them.
        RendererAssets.ensureLoadable(app)

        // Passes the same app key that ExampleActivity falls back to.
        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_APP_KEY, "stub-app-key")
        // setup runs create, start and resume, so onCreate has started SDK initialization when
        // this returns.
        val example = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        // Controller of the ad activity currently on screen; null when none is open.
        var adActivity: ActivityController<out Activity>? = null
        // Makes sure the playing and ended events are posted only once.
        var videoPlayed = false

        // A wall-clock deadline, separate from the looper clock that idleFor advances.
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (!expected.all { e -> example.get().lines.any { it.startsWith(e) } }) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, ending the loop with the list of prefixes that no line has matched
                // yet.
                fail("Timed out; missing: " + expected.filter { e -> example.get().lines.none { it.startsWith(e) } })
            }
            // Moves the main looper's clock on too, so the SDK's timers (close-button delay) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A real sleep, so background work off the main looper (such as the init coroutine)
            // can progress between looper steps.
            Thread.sleep(10)

            // Pops the most recent started-activity intent. Only MRAID and VAST ad activities are
            // built; any other activity is ignored.
            shadowOf(app).nextStartedActivity?.let { started ->
                when (started.component?.className) {
                    MraidAdActivity::class.java.name -> adActivity = Robolectric.buildActivity(MraidAdActivity::class.java, started).setup()
                    VastAdActivity::class.java.name -> adActivity = Robolectric.buildActivity(VastAdActivity::class.java, started).setup()
                }
            }
            // Skips the video and close steps while no ad activity is open.
            val shown = adActivity ?: continue
            // Posts the video events only for a VAST screen and only after the rewarded ad reports
            // display, so the interstitial screen is not sent them.
            if (shown.get() is VastAdActivity && !videoPlayed && example.get().lines.contains("rewarded: onAdDisplayed")) {
                // The video page reports playback through its bridge, as the WebView would.
                val webView = ShadowWebViewCompat.listeners.last { it.name == VastBridge.NAME }.webView
                // Sent in this order, playing before ended, as the page would report a full
                // playback.
                postFromPage(webView, VastBridge.NAME, """{"event":"playing"}""")
                postFromPage(webView, VastBridge.NAME, """{"event":"ended"}""")
                videoPlayed = true
            }
            // The close button counts only when it is visible, which happens after the SDK's close
            // delay has elapsed on the advanced looper clock.
            val close = shown.get().findView { it.contentDescription == "Close ad" && it.visibility == View.VISIBLE }
            if (close != null) {
                // After the click, the activity is taken through pause, stop and destroy, and the
                // controller is cleared so the next started ad activity can be picked up.
                close.performClick()
                shown.pause().stop().destroy()
                adActivity = null
            }
        }
        // Destroying the example activity runs its onDestroy, which releases all ads it created.
        example.pause().stop().destroy()
    }

    /** The stub's VAST names its http base URL, which the renderer refuses; move it to the https test host. */
    private fun serveVastMediaOverHttps() {
        // Wraps the stub's auction handler. A non-200 reply passes through unchanged; a 200 reply
        // has the first bid's adm rewritten.
        val server = SharedStubServer.server
        val auction = AuctionHandler(server)
        server.handlers[StubPaths.AUCTION] = { request ->
            val response = auction(request)
            if (response.status != 200) {
                response
            } else {
                val json = JSONObject(response.body)
                // Only the first seatbid's first bid is edited; org.json throws if either array or
                // the adm string is missing.
                val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
                // Replaces every occurrence of the stub's http base URL in the markup with the
                // https host that the interceptor routes back to the stub.
                bid.put("adm", bid.getString("adm").replace(server.baseUrl, StubMediaHostInterceptor.BASE_URL))
                StubResponse.json(json.toString())
            }
        }
        // Answers the media path with a fixed body typed video/mp4, enough for the player page to
        // start.
        server.handlers["/media/stub-video.mp4"] = {
            StubResponse(200, "stand-in video bytes", mapOf("Content-Type" to "video/mp4"))
        }
    }

    /**
     * Depth-first preorder walk from the window's decor view; a parent is tested before its
     * children, and the first match is returned.
     */
    private fun Activity.findView(match: (View) -> Boolean): View? {
        fun search(view: View): View? {
            if (match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        return search(window.decorView)
    }

    private companion object {
        /**
         * 120 000 ms, that is two minutes of wall time for the whole run.
         */
        const val TIMEOUT_MS = 120_000L
    }
}
