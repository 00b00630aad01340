/*
 * Checks that showing an interstitial pays revenue to the ad's own revenueListener and to the
 * globally registered listeners, and that a throwing global listener does not block the others.
 * The first two tests initialize the SDK, register the shared global recorder and call
 * loadInterstitial. That attaches the own recorder and asserts that a load success was the only
 * event. They then call show, which also builds the renderer activity the SDK asked to start. The
 * global recorder is unregistered after every test so no registration leaks into the next. The
 * last test calls AdRevenueDispatcher directly with a hand-made ad.
 */
package io.cloudx.sdk.internal.connector

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import io.cloudx.mediator.fixedprice.NETWORK_NAME
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.mediator.idleFinishingAdPages
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.ArbiterHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Revenue callbacks of a shown ad: the ad's own `revenueListener` and the global listeners. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class AdRevenueListenerTest : StubServerTest() {

    private val own = RecordingRevenueListener()
    private val global = RecordingRevenueListener()

    /**
     * Keeps every ad it is paid for, in order; the copy-on-write list lets the test read it while
     * callbacks may still add to it.
     */
    class RecordingRevenueListener : CloudXAdRevenueListener {
        val ads = CopyOnWriteArrayList<CloudXAd>()
        override fun onAdRevenuePaid(ad: CloudXAd) {
            ads += ad
        }
    }

    @Before
    fun prepareRenderer() {
        // Resets the shadow whose listeners the idle loops walk to find ad WebViews, so only this
        // test's WebViews are seen.
        ShadowWebViewCompat.reset()
        // Makes the renderer's assets loadable in this test's context before any HTML ad is
        // rendered.
        RendererAssets.ensureLoadable(context)
    }

    @After
    fun unregisterGlobal() {
        CloudX.unregisterAdRevenueListener(global)
    }

    /**
     * Idles the main looper, then sleeps 10 ms, until done holds or the timeout passes; a timeout
     * returns silently and leaves failing to the caller's assertions.
     */
    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Callback names in the order heard; failure entries carry the error message so a failed
     * assertion shows the reason.
     */
    private val events = CopyOnWriteArrayList<String>()

    private fun loadInterstitial(adUnitId: String): CloudXInterstitialAd {
        val ad = CloudX.createInterstitial(adUnitId)
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) { events += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.formattedMessage}" }
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "displayFailed:${cloudXError.formattedMessage}" }
            override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        }
        ad.revenueListener = own
        ad.load()
        // Any entry starting with load, either success or loadFailed, ends the wait; the assertion
        // then demands exactly one success.
        idleFinishingAdPages { events.any { it.startsWith("load") } }
        assertEquals(listOf("loaded"), events.toList())
        return ad
    }

    /** Shows [ad] and starts the screen it opens (if any), as the system would. */
    private fun show(ad: CloudXInterstitialAd) {
        // A fresh, fully set-up activity is the host the ad is shown from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host, "revenue-placement")
        val app = shadowOf(context as Application)
        var started: Intent? = null
        // Stops on displayed or displayFailed, or on the first activity start the SDK requested;
        // the intent is kept because nextStartedActivity removes it from the queue.
        idleFinishingAdPages(5_000) {
            events.any { it.startsWith("display") } || app.nextStartedActivity?.also { started = it } != null
        }
        // Robolectric launches no started activity by itself, so the class named in the intent is
        // built with that intent to let the ad render.
        started?.let { intent ->
            val renderer = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            Robolectric.buildActivity(renderer, intent).setup()
        }
    }

    /**
     * Sets the view's private frame fields by reflection to its parent's size, so a 320x480 parent
     * gives 0,0,320,480; a view without a View parent, or one that already has width, is left
     * alone.
     */
    private fun View.fillParentFrame() {
        val parent = parent as? View ?: return
        if (width > 0) return
        listOf("mLeft" to 0, "mTop" to 0, "mRight" to parent.width, "mBottom" to parent.height).forEach { (name, value) ->
            View::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(this, value)
        }
    }

    @Test
    fun shownAdCallsItsOwnAndTheGlobalRevenueListener() {
        assertNull(initialize("stub-app-key").error)
        CloudX.registerAdRevenueListener(global)
        val ad = loadInterstitial("stub-interstitial")
        show(ad)
        // The impression counts after a second on screen.
        // The impression counts after a second on screen. Robolectric's WebView keeps no frame
        // (its setFrame does nothing), so the test gives it its parent's bounds.
        idleFinishingAdPages(stepMs = 200) {
            ShadowWebViewCompat.listeners.map { it.webView }.forEach { it.fillParentFrame() }
            own.ads.isNotEmpty() && global.ads.isNotEmpty()
        }

        // single() also checks that the own listener was paid exactly once; 2.0 is the stub's bid
        // for this unit.
        val paid = own.ads.single()
        assertEquals("stub-interstitial", paid.adUnitId)
        assertEquals(2.0, paid.revenue, 1e-9)
        // The global listener gets the very same ad object and nothing else.
        assertEquals(listOf(paid), global.ads.toList())
    }

    @Test
    fun adFromAnotherMediationPlatformCallsOnlyItsOwnListener() {
        // That platform reports the revenue of its own ads; the app's global listeners must not
        // count it twice.
        ArbiterHandler.register(server)
        assertNull(initialize("stub-mediator-key").error)
        CloudX.registerAdRevenueListener(global)
        val ad = loadInterstitial("plan-mediator-wins")
        show(ad)
        idleUntil { own.ads.isNotEmpty() }

        val paid = own.ads.single()
        assertEquals(NETWORK_NAME, paid.networkName)
        assertEquals(5.0, paid.revenue, 1e-9)
        assertEquals("revenue-placement", paid.placement)
        // Checked only after the own listener was paid, so the global one had the same chance to
        // be called.
        assertTrue(global.ads.isEmpty())
    }

    @Test
    fun throwingGlobalListenerDoesNotStopTheOthers() {
        // A hand-built ad lets the dispatcher run without loading anything.
        val ad = object : CloudXAd {
            override val adFormat = io.cloudx.sdk.CloudXAdFormat.INTERSTITIAL
            override val adUnitId = "u"
            override val placement: String? = null
            override val networkName = "cloudx"
            override val networkPlacement: String? = null
            override val revenue = 1.0
        }
        // The listener's lambda form, throwing on every call.
        val throwing = CloudXAdRevenueListener { throw IllegalStateException("boom") }
        // finally unregisters the throwing listener even if dispatch throws; global is removed by
        // the @After method.
        try {
            AdRevenueDispatcher.register(throwing)
            AdRevenueDispatcher.register(global)
            AdRevenueDispatcher.register(global) // same instance twice: heard once
            AdRevenueDispatcher.dispatch(ad, own)
        } finally {
            AdRevenueDispatcher.unregister(throwing)
        }
        // The throw was contained: own and global each heard the ad exactly once, despite global's
        // duplicate registration.
        assertEquals(listOf<CloudXAd>(ad), own.ads.toList())
        assertEquals(listOf<CloudXAd>(ad), global.ads.toList())
    }
}
