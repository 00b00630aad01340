/*
 * Builds a banner or MREC adapter from the ad markup by choosing a renderer for the creative type.
 * For HTML and VAST it first creates the WebView and reports the time this took as
 * renderer_webview_create_ms. It then wraps the WebView, the markup and the listener in the banner
 * adapter that loads the ad and reports through the listener. OMID creative info is built from the
 * bid id and advertiser domains before the branch.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Instantiates the banner / MREC renderer for the ad's [CreativeType]: [CreativeType.HTML] uses an
 * inline [MraidWebView] + [MraidBidBanner]; [CreativeType.VAST] uses an inline [VastWebView] +
 * [VastBidBanner]. [CreativeType.NATIVE] is not renderable here and throws.
 */
internal object CloudXRendererAdViewFactory {

    /**
     * adm is the creative markup and is passed unchanged to the banner adapter; requestId and
     * adomain only feed the OMID creative info.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        adViewSize: CloudXAdViewSize,
        rendererTelemetry: RendererTelemetry,
        // Optional OMID inputs.
        requestId: String? = null,
        adomain: List<String>? = null,
        omidInlineVideo: Boolean = false,
        inlineVideoStartMuted: Boolean = true,
    ): CloudXAdViewAdapter {
        // Uses the package-level renderer logger.
        logger.d("Creating banner adapter with creativeType=$creativeType size=$adViewSize")
        // Built for both paths. HTML always passes it on, while VAST passes it only when
        // omidInlineVideo is true.
        val omidCreativeInfo = OmidCreativeInfo(
            bidId = requestId,
            contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
        )
        // The when has no else branch and serves as the return value, so every CreativeType must
        // have a branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                val timeProvider = TimeProviderService()
                val webViewCreateStart = timeProvider.uptimeMillis()
                // Inline placement; inlineVideoStartMuted sets the MRAID WebView's inline video
                // mute.
                val mraidWebView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INLINE,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = omidCreativeInfo,
                    inlineVideoMuteEnabled = inlineVideoStartMuted,
                )
                // Clamped at zero so a duration is never reported as negative; only the WebView
                // construction is timed, not the banner setup.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (timeProvider.uptimeMillis() - webViewCreateStart).coerceAtLeast(0L),
                )
                MraidBidBanner(
                    context = context,
                    adm = adm,
                    mraidWebView = mraidWebView,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                )
            }

            CreativeType.VAST -> {
                // The same TimeProviderService instance is also handed to the VastWebView below.
                val timeProviderService = TimeProviderService()
                val createStartMs = timeProviderService.uptimeMillis()
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = timeProviderService,
                    isFullscreen = false,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (timeProviderService.uptimeMillis() - createStartMs).coerceAtLeast(0L),
                )
                // playerConfig may be null. startMuted uses the same flag as the HTML path's mute
                // setting.
                VastBidBanner(
                    context = context,
                    adm = adm,
                    vastWebView = vastWebView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = omidCreativeInfo.takeIf { omidInlineVideo },
                    startMuted = inlineVideoStartMuted,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                )
            }

            // error throws IllegalStateException, so the caller gets an exception instead of an
            // adapter.
            CreativeType.NATIVE ->
                error("CloudX NATIVE creative on a banner placement -- not renderable")
        }
    }
}
