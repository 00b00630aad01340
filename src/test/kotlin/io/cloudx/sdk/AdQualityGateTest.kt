package io.cloudx.sdk

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.internal.telemetry.ShadowWebViewFinishingPages
import io.cloudx.sdk.testutil.StubServerTest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.awaitCancellation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ad-quality gate an app registers with [CloudX.setAdQualityGate], asked before each show. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowWebViewFinishingPages::class])
class AdQualityGateTest : StubServerTest() {

    /** Answers with [verdict]; when null it never answers, so its [timeoutMs] runs out. */
    private class RecordingGate(
        private val verdict: CloudXAdQualityVerdict?,
        private val timeoutMs: Long = 3_000L,
    ) : CloudXAdQualityGate {
        val requests = CopyOnWriteArrayList<CloudXAdQualityRequest>()
        val hooks = CopyOnWriteArrayList<String>()

        override suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict? {
            requests += request
            return verdict ?: awaitCancellation()
        }

        override fun getEvaluationTimeoutMs(): Long = timeoutMs
        override fun onAdDisplayed(request: CloudXAdQualityRequest) { hooks += "displayed" }
        override fun onAdClicked(request: CloudXAdQualityRequest) { hooks += "clicked" }
        override fun onAdClosed(request: CloudXAdQualityRequest) { hooks += "closed" }
        override fun onAdDestroyed(request: CloudXAdQualityRequest) { hooks += "destroyed" }
    }

    private val events = CopyOnWriteArrayList<String>()
    private val failures = CopyOnWriteArrayList<CloudXError>()

    @After
    fun clearGate() {
        CloudX.setAdQualityGate(null)
    }

    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun loadInterstitial(): CloudXInterstitialAd {
        val ad = CloudX.createInterstitial("stub-interstitial")
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) { events += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.formattedMessage}" }
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                events += "displayFailed"
                failures += cloudXError
            }
            override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        }
        ad.load()
        idleUntil { events.any { it.startsWith("load") } }
        assertEquals(listOf("loaded"), events.toList())
        return ad
    }

    @Test
    fun blockingGateFailsTheShowWithAdNotReady() {
        assertNull(initialize("stub-app-key").error)
        val gate = RecordingGate(CloudXAdQualityVerdict.Blocked("bad creative"))
        CloudX.setAdQualityGate(gate)
        val ad = loadInterstitial()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        ad.show(host, "gate-placement")
        idleUntil(5_000) { events.any { it.startsWith("display") } }

        assertEquals(listOf("loaded", "displayFailed"), events.toList())
        assertEquals(CloudXErrorCode.AD_NOT_READY.name, failures.single().code.name)
        // Nothing was put on screen.
        assertNull(shadowOf(host).nextStartedActivity)
        val request = gate.requests.single()
        assertEquals("stub-interstitial", request.adUnitId)
        assertEquals(CloudXAdFormat.INTERSTITIAL, request.adFormat)
        assertEquals("gate-placement", request.placementName)
        assertEquals("stub-creative-stub-interstitial", request.creativeId)
        assertTrue(request.bidId.isNotEmpty())
        assertTrue(request.auctionId.isNotEmpty())
        // The blocked ad is destroyed; the gate hears that and nothing else.
        assertEquals(listOf("destroyed"), gate.hooks.toList())
    }

    @Test
    fun gateThatNeverAnswersLetsTheShowGoOnAfterItsTimeout() {
        assertNull(initialize("stub-app-key").error)
        val gate = RecordingGate(verdict = null, timeoutMs = 500)
        CloudX.setAdQualityGate(gate)
        val ad = loadInterstitial()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        ad.show(host, "gate-placement")
        idleUntil(2_000) { gate.requests.isNotEmpty() }
        // Still waiting for the verdict: nothing shown, nothing failed.
        assertEquals(1, gate.requests.size)
        assertEquals(listOf("loaded"), events.toList())
        assertNull(shadowOf(host).peekNextStartedActivity())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        idleUntil(5_000) { events.any { it.startsWith("display") } || shadowOf(host).peekNextStartedActivity() != null }
        shadowOf(host).nextStartedActivity?.let { intent ->
            val renderer = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            Robolectric.buildActivity(renderer, intent).setup()
        }
        idleUntil { events.any { it.startsWith("display") } }

        assertFalse(events.contains("displayFailed"))
        assertEquals(listOf("loaded", "displayed"), events.toList())
        assertEquals("displayed", gate.hooks.first())
    }
}
