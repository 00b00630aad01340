/*
 * Checks a full interstitial load against the stub server after CloudX.initialize. The first test
 * inspects the single bid request the SDK sent: the bearer app key, the auction id, the ad unit
 * and format, and the app and device fields. It then checks the ad that came back. The second test
 * uses an app key whose unit gets no fill. Both use loadInterstitial from the bid test helpers to
 * wait for the listener's answer.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.telemetry.ShadowWebViewCompatNoOp
import io.cloudx.sdk.internal.telemetry.ShadowWebViewFeatureSupported
import io.cloudx.sdk.internal.telemetry.ShadowWebViewFinishingPages
import io.cloudx.sdk.testutil.StubServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * After `CloudX.initialize` against the stand-in: a load runs the auction end to end. The WebView
 * shadows and seeded assets let the built-in HTML renderer finish loading the bid's markup.
 */
@Config(shadows = [ShadowWebViewFeatureSupported::class, ShadowWebViewCompatNoOp::class, ShadowWebViewFinishingPages::class])
class AuctionRoundTripTest : StubServerTest() {

    @Test
    fun loadSendsAdUnitDeviceAndAppAndAcceptsTheBid() {
        // Only the filled case renders markup, so only it prepares the renderer assets.
        RendererAssets.ensureLoadable(context)
        assertNull(initialize("stub-app-key").error)
        val outcome = loadInterstitial("stub-interstitial")

        // single() also asserts that the load sent exactly one bid request.
        val request = server.bidRequests().single()
        assertEquals("stub-app-key", request.bearerKey)
        val body = JSONObject(request.body)
        assertTrue(body.getString("id").isNotBlank())
        val load = body.getJSONObject("load")
        assertEquals("stub-interstitial", load.getString("adUnitId"))
        assertEquals("interstitial", load.getString("format"))
        val sdk = body.getJSONObject("sdk")
        assertEquals(context.packageName, sdk.getString("appBundle"))
        assertEquals("android", sdk.getString("deviceOS"))
        assertTrue(sdk.getString("osVersion").isNotBlank())
        assertTrue(sdk.getString("deviceMake").isNotBlank())
        assertTrue(sdk.getString("deviceModel").isNotBlank())

        // On failure, the error's formatted message goes into the assertion so the cause shows.
        val ad = outcome as? CloudXAd ?: throw AssertionError("load failed: ${(outcome as CloudXError).formattedMessage}")
        assertEquals("stub-interstitial", ad.adUnitId)
        assertEquals(2.0, ad.revenue, 1e-9) // the unit's floor in the stub's settings
    }

    @Test
    fun noFillUnitReportsNoFill() {
        assertNull(initialize("stub-nofill-key").error)
        val error = loadInterstitial("nofill-interstitial") as CloudXError
        assertEquals(CloudXErrorCode.NO_FILL.name, error.code.name)
        // No fill leads to no further request: exactly one bid request was sent.
        assertEquals(1, server.bidRequests().size)
    }
}
