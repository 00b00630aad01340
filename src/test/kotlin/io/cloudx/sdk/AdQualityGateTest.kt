/*
 * Robolectric tests of how the interstitial show path consults the CloudXAdQualityGate registered
 * with CloudX. Each test registers a RecordingGate, loads an InterstitialManager backed by
 * FakeLoader and FakeWrapper, calls show and then steps the main looper. The result is read from
 * four places: the gate's recorded requests and hooks, the listener events, and the wrapper's
 * shown and destroyed flags. A Blocked verdict must fail the show with AD_NOT_READY and destroy
 * the ad. A gate that never answers must give way once its timeout has passed.
 */
package io.cloudx.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManager
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The ad-quality gate an app registers with [CloudX.setAdQualityGate], asked by the fullscreen
 * show path before it shows a loaded ad. The ad comes from a stand-in loader and wrapper, so only
 * the show path is exercised.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdQualityGateTest {

    /** Answers with [verdict]; when null it never answers, so its [timeoutMs] runs out. */
    private class RecordingGate(
        private val verdict: CloudXAdQualityVerdict?,
        private val timeoutMs: Long = 3_000L,
    ) : CloudXAdQualityGate {
        /**
         * Requests in the order evaluate received them; the blocking test reads the single entry
         * field by field.
         */
        val requests = CopyOnWriteArrayList<CloudXAdQualityRequest>()
        /**
         * Names of the lifecycle hooks in call order; the tests compare this list against the
         * exact sequence they expect.
         */
        val hooks = CopyOnWriteArrayList<String>()

        override suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict? {
            requests += request
            // With no verdict, evaluate suspends until its coroutine is cancelled, so only the
            // caller's timeout from getEvaluationTimeoutMs can end the wait.
            return verdict ?: awaitCancellation()
        }

        override fun getEvaluationTimeoutMs(): Long = timeoutMs
        override fun onAdDisplayed(request: CloudXAdQualityRequest) { hooks += "displayed" }
        override fun onAdClicked(request: CloudXAdQualityRequest) { hooks += "clicked" }
        override fun onAdClosed(request: CloudXAdQualityRequest) { hooks += "closed" }
        override fun onAdDestroyed(request: CloudXAdQualityRequest) { hooks += "destroyed" }
    }

    /** A loaded interstitial that reports Show, Click and Hide as soon as it is shown. */
    private class FakeWrapper(private val ad: CloudXAd) : InterstitialWrapper {
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        /**
         * A buffer of 8 lets the three tryEmit calls in show succeed without suspending while a
         * subscribed collector catches up.
         */
        private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 8)
        override val event: SharedFlow<InterstitialWrapperEvent> = _event
        override val lastErrorEvent: StateFlow<CloudXError?> = MutableStateFlow(null)
        /**
         * show sets shown and destroy sets destroyed; the tests read both to tell whether the gate
         * let the ad through.
         */
        var shown = false
        var destroyed = false

        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> = ad.toSuccess()

        /**
         * Show, Click and Hide are emitted in one go, so a single show call produces the whole
         * displayed, clicked and hidden sequence that the timeout test checks.
         */
        override suspend fun show(activity: Activity, placement: String?, customData: String?) {
            shown = true
            _event.tryEmit(InterstitialWrapperEvent.Show(ad))
            _event.tryEmit(InterstitialWrapperEvent.Click(ad))
            _event.tryEmit(InterstitialWrapperEvent.Hide(ad))
        }

        /**
         * A destroyed wrapper reports that it is not ready.
         */
        override fun isAdReady(): Boolean = !destroyed

        override fun destroy() {
            destroyed = true
        }
    }

    /**
     * Returns the same LoadedAd on every load, and the other AdLoader members do nothing.
     * loadOrOptimistic throws, so a test fails if the show path ever calls it.
     */
    private class FakeLoader(private val loaded: LoadedAd<InterstitialWrapper>) : AdLoader<InterstitialWrapper> {
        override val lastAuctionSnapshot = CXAdLoader.AuctionSnapshot(null, "")
        override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?) = loaded.toSuccess()
        override suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<InterstitialWrapper> =
            error("not used")
        override fun release(loadedAd: LoadedAd<InterstitialWrapper>) = Unit
        override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) = Unit
        override fun clearAuctionDedup(auctionId: String?) = Unit
        override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) = Unit
    }

    /**
     * The blocking test expects the gate request to carry values set here, such as
     * "network-placement", "CloudX" and the price 2.0.
     */
    private val ad = CloudXAdDto(CloudXAdFormat.INTERSTITIAL, "gate-unit", null, "CloudX", "network-placement", 2.0)
    private val wrapper = FakeWrapper(ad)
    private val events = CopyOnWriteArrayList<String>()
    private val failures = CopyOnWriteArrayList<CloudXError>()

    @After
    fun clearGate() {
        // Unregisters the gate after every test so that it cannot reach the next one.
        CloudX.setAdQualityGate(null)
    }

    /**
     * Runs every task that is due on the paused main looper without moving its clock, so delayed
     * timers stay pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a manager over FakeLoader and wires a listener that adds callback names to events and
     * display errors to failures. It then loads and checks that "loaded" was the only callback.
     */
    private fun loadInterstitial(): InterstitialManager {
        val bid = Bid(
            id = "bid-1",
            adm = "",
            revenue = 2.0,
            adNetwork = AdNetwork.CloudX,
            rank = 1,
            adapterExtras = Bundle(),
            rawJson = JSONObject(),
            creativeId = "creative-1",
        )
        // The auction id "auction-1" and the unit name "Gate unit" given here are the ones the
        // gate request is expected to carry.
        val telemetry = AdLoadTelemetry(TelemetryAuctionContext("auction-1", "gate-unit", adUnitName = "Gate unit"), "")
        val manager = InterstitialManager("gate-unit", FakeLoader(LoadedAd(wrapper, ad, telemetry, bid = bid)))
        manager.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) { events += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed" }
            override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
            override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                events += "displayFailed"
                failures += cloudXError
            }
            override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        }
        manager.load()
        // Idling runs the main-thread work that load queued, so the loaded callback has arrived
        // before the assertion.
        idle()
        assertEquals(listOf("loaded"), events.toList())
        return manager
    }

    /**
     * A fully set-up Activity, already created and resumed, to show into.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun blockingGateFailsTheShowWithAdNotReady() {
        val gate = RecordingGate(CloudXAdQualityVerdict.Blocked("bad creative"))
        CloudX.setAdQualityGate(gate)
        val manager = loadInterstitial()

        manager.show(host(), "gate-placement", null)
        idle()

        // The Blocked verdict ends the show: only displayFailed follows loaded, and the wrapper is
        // destroyed without ever being shown.
        assertEquals(listOf("loaded", "displayFailed"), events.toList())
        assertEquals(CloudXErrorCode.AD_NOT_READY.name, failures.single().code.name)
        assertFalse(wrapper.shown)
        assertTrue(wrapper.destroyed)
        // The request combines the show call's unit, name, format and placement with the bid's id,
        // auction, creative and price.
        val request = gate.requests.single()
        assertEquals("gate-unit", request.adUnitId)
        assertEquals("Gate unit", request.adUnitName)
        assertEquals(CloudXAdFormat.INTERSTITIAL, request.adFormat)
        assertEquals("gate-placement", request.placementName)
        assertEquals("network-placement", request.networkPlacement)
        assertEquals("CloudX", request.adNetwork)
        assertEquals("bid-1", request.bidId)
        assertEquals("auction-1", request.auctionId)
        assertEquals("creative-1", request.creativeId)
        assertEquals(2.0, request.price, 1e-9)
        // The blocked ad is destroyed; the gate hears that and nothing else.
        assertEquals(listOf("destroyed"), gate.hooks.toList())
    }

    @Test
    fun gateThatNeverAnswersLetsTheShowGoOnAfterItsTimeout() {
        // A 500 ms timeout against the 600 ms the looper is moved below, so the deadline passes in
        // a single step.
        val gate = RecordingGate(verdict = null, timeoutMs = 500)
        CloudX.setAdQualityGate(gate)
        val manager = loadInterstitial()

        manager.show(host(), "gate-placement", null)
        // idle does not move the clock, so the 500 ms deadline cannot have passed yet.
        idle()
        // Still waiting for the verdict: nothing shown, nothing failed.
        assertEquals(1, gate.requests.size)
        assertFalse(wrapper.shown)
        assertEquals(listOf("loaded"), events.toList())

        // Moves the looper's clock 600 ms, past the timeout; the idle that follows runs whatever
        // the show path queued once the wait gave up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        idle()

        // After the timeout the ad is shown as if it had been allowed.
        assertTrue(wrapper.shown)
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), events.toList())
        // The gate hears displayed, clicked and closed from the wrapper's Show, Click and Hide
        // events, then destroyed once the ad is finished.
        assertEquals(listOf("displayed", "clicked", "closed", "destroyed"), gate.hooks.toList())
    }
}
