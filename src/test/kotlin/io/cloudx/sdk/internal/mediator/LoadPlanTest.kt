/*
 * Covers ad units that run both a mediator and the own auction, with the arbiter endpoint
 * registered on the test server to choose between their bids. Each test loads an interstitial
 * through load, which waits for either callback and turns a failure into an AssertionError
 * carrying the error message. The test then checks the winner and the requests the server saw.
 * arbiter is kept so a test can make it fail before loading.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Looper
import io.cloudx.mediator.fixedprice.NETWORK_NAME
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.ArbiterHandler
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.awaitTelemetry
import io.cloudx.stub.server.events
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Ad units whose config has a `loadPlan` naming the stand-in `fixedprice` mediator
 * (`stub-mediator-key` in the stub's settings): the mediator and the own auction both load and
 * the arbiter picks the winner.
 */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class LoadPlanTest : StubServerTest() {

    private lateinit var arbiter: ArbiterHandler

    @Before
    fun initializeMediatorApp() {
        ShadowWebViewCompat.reset()
        RendererAssets.ensureLoadable(context)
        // Registered before initialize, so it is in place before any load runs.
        arbiter = ArbiterHandler.register(server)
        assertNull(initialize("stub-mediator-key").error)
    }

    /** Loads interstitial [adUnitId] and returns the loaded ad (or fails with the load error). */
    private fun load(adUnitId: String): CloudXAd {
        // Holds the loaded ad or the error, whichever callback comes first; still null after the
        // wait means neither came.
        val loaded = AtomicReference<Any?>()
        val ad = CloudX.createInterstitial(adUnitId)
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) = loaded.set(ad)
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = loaded.set(error)
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = Unit
            override fun onAdHidden(cloudXAd: CloudXAd) = Unit
        }
        ad.load()
        idleFinishingAdPages { loaded.get() != null }
        return when (val result = loaded.get()) {
            is CloudXAd -> result
            is CloudXError -> throw AssertionError("load failed: ${result.formattedMessage}")
            else -> throw AssertionError("no load callback")
        }
    }

    /**
     * Only POSTs count as auction runs.
     */
    private fun auctionPosts() = server.requestsTo(StubPaths.AUCTION).filter { it.method == "POST" }

    @Test
    fun loadPlanRunsMediatorAndAuctionAndReportsTheWinner() {
        val ad = load("plan-mediator-wins")
        assertEquals(NETWORK_NAME, ad.networkName)
        assertEquals(5.0, ad.revenue, 1e-9)
        // Both sources ran and the arbiter compared them.
        assertEquals(1, auctionPosts().size)
        // The arbiter request lists one bid per source, named by platform.
        val bids = JSONObject(server.requestsTo(StubPaths.ARBITER).single().body).getJSONArray("bids")
        assertEquals(setOf("CLOUDX", "CUSTOM"), (0 until bids.length()).map { bids.getJSONObject(it).getString("platform") }.toSet())
        // The orchestrator reports its selection.
        val selections = server.awaitTelemetry(onPoll = { shadowOf(Looper.getMainLooper()).idle() }) {
            events("sdkOrchestratorSelectionEndpointURL")
        }
        assertTrue(selections.isNotEmpty())
    }

    @Test
    fun auctionWinsWhenItBidsHigher() {
        // The auction's 2.0 bid wins here, so the winner is not the mediator's network.
        val ad = load("plan-auction-wins")
        assertNotEquals(NETWORK_NAME, ad.networkName)
        assertEquals(2.0, ad.revenue, 1e-9)
        // The arbiter is still asked exactly once.
        assertEquals(1, server.requestsTo(StubPaths.ARBITER).size)
    }

    @Test
    fun localPriceDecidesWhenArbiterFails() {
        // With the arbiter answering 500, the local prices decide, and the mediator's 5.0 still
        // beats the auction's 2.0.
        arbiter.failWithStatus = 500
        val ad = load("plan-mediator-wins")
        assertEquals(NETWORK_NAME, ad.networkName)
    }
}
