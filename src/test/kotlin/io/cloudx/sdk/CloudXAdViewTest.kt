/*
 * End-to-end tests of banner and MREC views created through CloudX, run against the server that
 * StubServerTest provides, with WebView shadows so creatives can render under Robolectric. Each
 * test builds an Activity, lays the view out at its slot size in dp and attaches a Recorder. It
 * then waits by stepping the main looper's clock while real threads handle the network. POSTs to
 * the auction path show how many loads actually went out, and every view is destroyed after its
 * test.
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
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.awaitTelemetry
import io.cloudx.stub.server.events
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Banner and MREC views created through [CloudX] against the stand-in ad server. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowWebViewFinishingPages::class])
class CloudXAdViewTest : StubServerTest() {

    /**
     * Passed as onPoll to awaitTelemetry, so queued main-thread work keeps running while it polls.
     */
    private val idleMain: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }
    private val views = mutableListOf<CloudXAdView>()

    /** Records every callback of one ad view. */
    private class Recorder : CloudXAdViewListener {
        val loaded = CopyOnWriteArrayList<CloudXAd>()
        val failed = CopyOnWriteArrayList<Pair<String, CloudXError>>()
        val clicked = CopyOnWriteArrayList<CloudXAd>()
        override fun onAdLoaded(ad: CloudXAd) { loaded += ad }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { failed += adUnitId to error }
        override fun onAdClicked(ad: CloudXAd) { clicked += ad }
    }

    @Before
    fun initializeSdk() {
        // Reset before initializing, so shadow state left by an earlier test cannot affect this
        // one.
        ShadowWebViewCompat.reset()
        RendererAssets.ensureLoadable(context)
        // Every test starts from a successful initialize with the stub app key; a non-null error
        // fails the setup.
        assertNull(initialize("stub-app-key").error)
    }

    @After
    fun destroyViews() {
        views.forEach { it.destroy() }
    }

    /**
     * Polls done against a wall-clock deadline and throws an AssertionError that names what when
     * time runs out. The 10 ms sleep gives network threads real time between looper steps, so the
     * looper clock moves about ten times faster than real time.
     */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            // Moves the main looper's clock on too, so the SDK's polling and timers run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Creates the view with [create], shows it in an activity and listens to it. */
    private fun showInActivity(widthDp: Int, heightDp: Int, create: (Activity) -> CloudXAdView): Pair<CloudXAdView, Recorder> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = create(activity)
        views += view
        val recorder = Recorder()
        view.setListener(recorder)
        // Sized like the slot an app gives it, so it counts as on screen.
        val density = activity.resources.displayMetrics.density
        activity.setContentView(
            FrameLayout(activity).apply {
                // Pixels are dp times density, truncated: at density 2.0, 320 x 50 dp becomes 640
                // x 100 px.
                addView(view, FrameLayout.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt()))
            },
        )
        return view to recorder
    }

    /**
     * Only POSTs count as auctions; other requests to the auction path are ignored.
     */
    private fun auctionPosts() = server.requestsTo(StubPaths.AUCTION).filter { it.method == "POST" }

    @Test
    fun bannerLoadsFromStandInShowsCreativeAndReportsImpression() {
        val (banner, recorder) = showInActivity(320, 50) { CloudX.createBanner(it, "stub-banner") }

        // stub-banner has auto-refresh on, so the view loads by itself.
        waitFor("banner onAdLoaded") { recorder.loaded.isNotEmpty() }
        val ad = recorder.loaded.first()
        assertEquals("stub-banner", ad.adUnitId)
        assertEquals(CloudXAdFormat.BANNER, ad.adFormat)
        // A single auction POST means the first load came from exactly one request.
        assertEquals(1, auctionPosts().size)
        assertTrue("creative view added to the banner", banner.childCount > 0)

        // The looper's clock runs past the one-second dwell at once; the impression still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Waits for a telemetry event under the sdkImpressionEndpointURL key, idling the main
        // looper between polls.
        val impression = server.awaitTelemetry(onPoll = idleMain) { events("sdkImpressionEndpointURL") }
        assertTrue(impression.isNotEmpty())
    }

    @Test
    fun bannerRefreshesOnTheConfiguredInterval() {
        val (_, recorder) = showInActivity(320, 50) { CloudX.createBanner(it, "stub-banner") }
        waitFor("first banner") { recorder.loaded.isNotEmpty() }
        assertEquals(1, auctionPosts().size)

        // The stand-in's config gives stub-banner a 30 s refresh interval, counted while the
        // banner is on screen.
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(2) }
        // The 200 steps of 100 ms move the looper clock 20 s, short of the 30 s interval, so there
        // is still only the first auction.
        assertEquals("no refresh within 20 s", 1, auctionPosts().size)
        // waitFor keeps moving the clock 100 ms per round, so the refresh arrives once the 30 s
        // mark passes; the 30 s given here is a separate real-time limit.
        waitFor("refreshed banner", timeoutMs = 30_000) { recorder.loaded.size >= 2 }
        // The refresh made exactly one more auction.
        assertEquals(2, auctionPosts().size)
    }

    @Test
    fun mrecLoadsOnRequestAndShowsCreative() {
        val (mrec, recorder) = showInActivity(300, 250) { CloudX.createMREC(it, "stub-mrec") }
        // stub-mrec has auto-refresh off: nothing loads until load().
        repeat(20) { idleMain(); Thread.sleep(10) }
        // Twenty idles that do not move the clock, with short sleeps between them, give any
        // automatic load a chance to appear before the test asserts that none did.
        assertTrue(recorder.loaded.isEmpty())

        mrec.load()
        waitFor("mrec onAdLoaded") { recorder.loaded.isNotEmpty() }
        assertEquals(CloudXAdFormat.MREC, recorder.loaded.first().adFormat)
        assertTrue(mrec.childCount > 0)
        assertTrue(recorder.failed.isEmpty())
    }

    @Test
    fun unknownAdUnitReportsLoadFailed() {
        val (view, recorder) = showInActivity(320, 50) { CloudX.createBanner(it, "no-such-unit") }
        // The unit is absent from the configuration, so this load is expected to fail without
        // reaching the auction endpoint.
        view.load()
        waitFor("onAdLoadFailed") { recorder.failed.isNotEmpty() }
        assertEquals("no-such-unit", recorder.failed.first().first)
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, recorder.failed.first().second.code)
        assertTrue(recorder.loaded.isEmpty())
        // INVALID_AD_UNIT is reported and no auction POST is ever made.
        assertTrue(auctionPosts().isEmpty())
    }
}
