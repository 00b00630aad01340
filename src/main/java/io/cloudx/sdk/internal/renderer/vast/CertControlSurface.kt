package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi

/** Cert control surface: the click button fires the coordinator's `clickTrackings`, and a mute
 *  toggle flips the video's muted state. */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal class CertControlSurface(private val ad: VastFullscreenAd) : CXDebugConfig.VastCertControlSurface {
    override fun clickCta() {
        // Copied to a local so the null check and the call see one value; with no coordinator the
        // click fires nothing.
        val coordinator = ad.coordinator
        if (coordinator != null) coordinator.fireClickTrackings()
    }

    override fun toggleMuted() {
        // Flips the stored state first, then pushes that same value to the web view so the two
        // stay in step.
        ad.certMuted = !ad.certMuted
        ad.vastWebView.setVideoMuted(ad.certMuted)
    }
}
