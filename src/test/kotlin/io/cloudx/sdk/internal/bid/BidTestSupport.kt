/*
 * Holds shared helpers for the bid tests: a telemetry tracker with every endpoint null, a BidApi
 * override loader that supplies nothing, a blocking interstitial load through the public API, and
 * filters over the stub server's recorded requests. The tracker keeps pending events in a fresh
 * temp file. loadInterstitial needs an initialized SDK and is called from the test thread. It runs
 * the main looper itself so the SDK's callbacks can fire. bidRequests counts only POSTs to the
 * auction path, and singleBidRequestBody fails unless there is exactly one.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.stub.server.RecordedRequest
import io.cloudx.stub.server.StubAdServer
import io.cloudx.stub.server.StubPaths
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** An event tracker with every endpoint unset, so it sends nothing. */
internal fun silentEventTelemetryTracker(context: Context): EventTelemetryTracker = EventTelemetryTracker(
    sdkBlockProvider = SDKBlockProvider(context),
    configPayload = "",
    endpoints = EventTelemetryEndpoints(
        init = null, bidReq = null, loadSuccess = null, loss = null, orchestratorSelection = null,
        impression = null, click = null, reward = null, error = null, adRevenue = null,
        gamAuctionResult = null,
    ),
    api = EventTelemetryApi(context, "test-app-key"),
    pendingEventStore = CXPendingEventStore<PendingTelemetryEvent>(
        File.createTempFile("pending-events", ".jsonl"),
        { it.toJsonLine() },
        { null },
    ),
    trustedClock = TrustedClock(),
)

/** No override: requests go to the network. */
internal object NoBidResponseOverride : BidResponseOverrideLoader {
    // Returning null rather than a result means there is no override, so BidApi goes to the
    // network.
    override suspend fun loadBidResponseOverride(): CXResult<String>? = null
}

/**
 * Loads interstitial [adUnitId] through the public API of an initialized SDK, idling the main
 * looper until the listener answers: the loaded [CloudXAd] or the [CloudXError].
 */
internal fun loadInterstitial(adUnitId: String, timeoutMs: Long = 20_000): Any {
    // Holds whichever load callback answers first, the CloudXAd or the CloudXError; null means no
    // answer yet.
    val outcome = AtomicReference<Any?>()
    val ad = CloudX.createInterstitial(adUnitId)
    // Only the two load callbacks record anything; the display, click and hidden callbacks do
    // nothing.
    ad.listener = object : CloudXInterstitialListener {
        override fun onAdLoaded(ad: CloudXAd) = outcome.set(ad)
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = outcome.set(error)
        override fun onAdClicked(ad: CloudXAd) = Unit
        override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = Unit
        override fun onAdHidden(cloudXAd: CloudXAd) = Unit
    }
    // The listener is set before load, so an answer that comes straight away is not lost.
    ad.load()
    val deadline = System.currentTimeMillis() + timeoutMs
    // Loops until an answer arrives or the deadline passes. Each pass runs the queued main-looper
    // tasks, then sleeps 10 ms so work on other threads can progress.
    while (outcome.get() == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Returns Any, so callers cast it to CloudXAd or CloudXError; no answer in time becomes an
    // AssertionError.
    return outcome.get() ?: throw AssertionError("No load callback for $adUnitId within $timeoutMs ms")
}

/** The bid requests (POSTs to the auction endpoint) the stand-in server received. */
internal fun StubAdServer.bidRequests(): List<RecordedRequest> =
    requestsTo(StubPaths.AUCTION).filter { it.method == "POST" }

/** Body of the only bid request the stand-in server received. */
internal fun StubAdServer.singleBidRequestBody(): JSONObject = JSONObject(bidRequests().single().body)
