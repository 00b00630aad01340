/*
 * Runs the SDK's telemetry end to end against the stub server. Each test initializes with
 * `APP_KEY`, loads and sometimes shows the interstitial unit, then polls the server until it has
 * recorded the expected metrics, events, crash report or remote log. `loadInterstitial` gathers
 * the listener's callbacks in a `LoadRun` and reads the auction id from the auction POST, so every
 * later assertion can tie telemetry to that one load. `show` drives the host activity and the ad
 * activity by hand, because Robolectric does not launch started activities. All waiting idles the
 * main looper, because SDK callbacks and timers run there. One test checks the pending-event
 * store's size cap directly.
 */
package io.cloudx.sdk.internal.telemetry

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.awaitTelemetry
import io.cloudx.stub.server.crashReports
import io.cloudx.stub.server.events
import io.cloudx.stub.server.metrics
import io.cloudx.stub.server.remoteLogs
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each telemetry endpoint kind (metrics, events, crash, remote log) against the stand-in ad
 * server, with the app key whose config flushes metrics and remote logs every second.
 */
@Config(shadows = [ShadowWebViewFeatureSupported::class, ShadowWebViewCompatNoOp::class, ShadowWebViewFinishingPages::class])
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
class TelemetryEndpointsTest : StubServerTest() {

    /**
     * Runs only the tasks already due; the looper clock does not move.
     */
    private val idleMain: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }

    /** Also moves the main looper's clock on, so the shown ad's viewability polling (delays on Main) runs. */
    private val advanceMain: () -> Unit = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun initTelemetryApp() {
        val outcome = initialize(APP_KEY)
        // Passes the error's formatted message as the assertion message, so a failed init shows
        // why it failed.
        assertNull(outcome.error?.formattedMessage, outcome.error)
    }

    /** What one interstitial load (and show) heard; [auctionId] is the id of its auction request. */
    private class LoadRun(val ad: CloudXInterstitialAd) {
        /**
         * Set from the auction request body once the load has finished; until then it stays empty.
         */
        var auctionId: String = ""
        /**
         * These are set from listener callbacks and read by `waitFor`'s polling loop, hence atomic
         * references.
         */
        val loaded = AtomicReference<CloudXAd?>()
        val loadError = AtomicReference<CloudXError?>()
        val displayed = AtomicReference<CloudXAd?>()
    }

    /** Loads the interstitial unit and returns once its listener heard the outcome. */
    private fun loadInterstitial(): LoadRun {
        val run = LoadRun(CloudX.createInterstitial(INTERSTITIAL))
        run.ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) = run.loaded.set(ad)
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = run.loadError.set(error)
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdDisplayed(cloudXAd: CloudXAd) = run.displayed.set(cloudXAd)
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = Unit
            override fun onAdHidden(cloudXAd: CloudXAd) = Unit
        }
        run.ad.load()
        // Stops on either outcome; the next line then fails with the load error's message if the
        // load failed.
        waitFor("load outcome") { run.loaded.get() != null || run.loadError.get() != null }
        assertNull(run.loadError.get()?.formattedMessage, run.loadError.get())
        // Filters by POST because the prewarm's HEAD may also reach this path. `single` fails if
        // there are no POSTs or more than one.
        val auctionRequest = server.requestsTo(StubPaths.AUCTION).single { it.method == "POST" }
        // The auction id is the request body's top-level `"id"` field.
        run.auctionId = JSONObject(auctionRequest.body).getString("id")
        return run
    }

    /** Shows [run]'s ad from a host activity and brings up the ad activity it starts. */
    private fun show(run: LoadRun) {
        // `setup()` takes the host activity through create, start and resume, so `show` has a live
        // activity to start from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        run.ad.show(host)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric only records the started intent. The test waits for that intent, then builds
        // `MraidAdActivity` from it itself.
        waitFor("ad activity start") { app.peekNextStartedActivity() != null }
        // Reading `nextStartedActivity` also removes the intent from the queue.
        val intent = app.nextStartedActivity
        Robolectric.buildActivity(MraidAdActivity::class.java, intent).setup()
        waitFor("onAdDisplayed") { run.displayed.get() != null }
    }

    /**
     * Checks `done` before idling, so a condition that already holds returns at once. Otherwise it
     * idles the main looper and sleeps 10 ms per round, and throws `AssertionError` once the
     * deadline has passed.
     */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("No $what within $timeoutMs ms")
            idleMain()
            Thread.sleep(10)
        }
    }

    /**
     * The auction object sits under `"auction"` both in a metric's `"data"` and at the top level
     * of an event.
     */
    private fun JSONObject.auction(): JSONObject = getJSONObject("auction")

    @Test
    fun metricsEndpointReceivesMethodLoadAndShowOfTheLoad() {
        initTelemetryApp()
        val run = loadInterstitial()
        show(run)

        // `idleMain` runs on each poll, so main-thread work keeps flushing while the test waits.
        // `single()` demands exactly one `method_load` metric.
        val load = server.awaitTelemetry(onPoll = idleMain) { metrics("method_load") }.single()
        val loadData = load.getJSONObject("data")
        assertEquals(run.auctionId, loadData.auction().getString("auctionId"))
        assertEquals(INTERSTITIAL, loadData.auction().getString("adUnitId"))
        // The expected value joins the stub's payload prefix to this load's auction id. A match
        // shows the metric carries the payload of this load's own auction.
        assertEquals("stub-auction-payload-${run.auctionId}", loadData.getString("auctionTelemetryPayload"))
        // Only a lower bound is checked, because the measured time varies from run to run.
        assertTrue(loadData.getLong("duration") >= 0)

        val show = server.awaitTelemetry(onPoll = idleMain) { metrics("method_show") }.single()
        assertEquals(run.auctionId, show.getJSONObject("data").auction().getString("auctionId"))
    }

    @Test
    fun eventEndpointsReceiveBidRequestLoadSuccessAndImpressionOfTheLoad() {
        initTelemetryApp()
        val run = loadInterstitial()
        val auctionPayload = "stub-auction-payload-${run.auctionId}"
        // The bid payload is keyed on the ad unit, not the auction, so it is the same for every
        // load of this unit.
        val bidPayload = "stub-bid-payload-$INTERSTITIAL"

        val bidReq = server.awaitTelemetry { events("sdkBidReqEndpointURL") }.single()
        assertEquals(run.auctionId, bidReq.auction().getString("auctionId"))
        assertEquals(INTERSTITIAL, bidReq.auction().getString("adUnitId"))
        assertEquals(auctionPayload, bidReq.getString("auctionTelemetryPayload"))

        val loadSuccess = server.awaitTelemetry { events("sdkLoadSuccessEndpointURL") }.single()
        assertEquals(run.auctionId, loadSuccess.auction().getString("auctionId"))
        assertEquals(auctionPayload, loadSuccess.getString("auctionTelemetryPayload"))
        assertEquals(bidPayload, loadSuccess.getString("bidTelemetryPayload"))

        show(run)
        // Uses `advanceMain`, not `idleMain`: the impression waits on viewability polling
        // scheduled with delays, and that polling never runs unless the looper clock moves.
        val impression = server.awaitTelemetry(onPoll = advanceMain) { events("sdkImpressionEndpointURL") }.single()
        assertEquals(run.auctionId, impression.auction().getString("auctionId"))
        assertEquals(auctionPayload, impression.getString("auctionTelemetryPayload"))
        assertEquals(bidPayload, impression.getString("bidTelemetryPayload"))
        assertEquals("stub-creative-$INTERSTITIAL", impression.getJSONObject("bid").getString("creativeId"))
    }

    @Test
    fun pendingStoreKeepsBufferedEventsWhenAnAppendWouldPassTheCap() = runBlocking {
        // Deletes any file left by an earlier run, so the store starts empty.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pending-cap-test.txt").apply { delete() }
        // Both lambdas are identity functions, so the stored lines are the raw strings. The 8-byte
        // cap is small enough that a second four-byte entry passes it.
        val store = CXPendingEventStore(file, { it }, { it }, maxFileSizeBytes = 8)

        store.append("aaaa")
        store.append("bbbb")

        // Only `"aaaa"` comes back. The append that would pass the cap is dropped, and what was
        // already buffered is kept.
        assertEquals(listOf("aaaa"), store.readAllAndClear())
    }

    @Test
    fun crashCaughtByTheSdkHandlerIsSentAtTheNextInit() {
        // Saved so `finally` can put it back; otherwise the handler installed during init would
        // stay in place for later tests in the same process.
        val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
        try {
            initTelemetryApp()
            // Calls the default handler present after init directly, with an exception made here,
            // instead of crashing a thread.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            // Nothing reaches the server at crash time; the report is only sent at the next init.
            assertTrue(server.crashReports().isEmpty())

            // Deinitializing and initializing again stands in for the next app start.
            CXDebugConfig.deinitialize()
            initTelemetryApp()

            val report = server.awaitTelemetry { crashReports() }.single()
            assertEquals("boom", report.getString("message"))
            val stackTrace = report.getString("stackTrace")
            assertTrue(stackTrace, stackTrace.startsWith("java.lang.RuntimeException: boom"))
            // The exception was created in this method, so its stack trace names this test.
            assertTrue(stackTrace, stackTrace.contains("crashCaughtByTheSdkHandlerIsSentAtTheNextInit"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handlerBefore)
        }
    }

    @Test
    fun remoteLogEndpointReceivesTheSdksInfoEntries() {
        initTelemetryApp()
        // The count comes from the stub's own settings for `APP_KEY`, so the expected message
        // follows whatever units that config holds.
        val unitCount = server.settings.app(APP_KEY)!!.adUnits.size

        val initialized = server.awaitTelemetry {
            // Only entries with this exact message are kept, and `single()` then requires that it
            // was sent exactly once.
            remoteLogs().filter { it.optString("message") == "SDK initialized with $unitCount ad unit(s)" }
        }.single()
        assertEquals("INFO", initialized.getString("level"))
        // Remote logging is on at info: nothing below it is sent.
        assertTrue(server.remoteLogs().none { it.optString("level") == "DEBUG" })
    }

    private companion object {
        const val APP_KEY = "stub-telemetry-key"
        const val INTERSTITIAL = "telemetry-interstitial"
    }
}
