/*
 * Builds the interstitial adapter for one bid by switching on the creative type. HTML markup gets
 * an MRAID WebView wrapped in MraidBidInterstitial, VAST markup gets a VastWebView wrapped in
 * VastBidInterstitial, and NATIVE throws. Each renderable branch first constructs its WebView and
 * times that construction. It reports the time as renderer_webview_create_ms through the shared
 * RendererTelemetry, then hands the WebView, markup, listener and telemetry to the renderer. The
 * optional bidId and adomain become OmidCreativeInfo, which goes to the WebView for HTML and to
 * the renderer for VAST.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Instantiates the interstitial renderer implementation that the ad's [CreativeType]
 * calls for. [CreativeType.HTML] uses [MraidWebView] + [MraidBidInterstitial];
 * [CreativeType.VAST] uses [VastWebView] + [VastBidInterstitial].
 * [CreativeType.NATIVE] is not renderable on an interstitial placement and throws.
 */
internal object CloudXRendererInterstitialFactory {

    /**
     * Returns an adapter that has only been constructed, with the adm markup passed through
     * untouched. playerConfig may be null: the HTML branch then resolves the close delay from
     * null, and the VAST branch forwards the null as is. Because the when is exhaustive over
     * CreativeType, a new enum value will not compile until a branch is added here.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        // Optional OMID inputs.
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")
        return when (creativeType) {
            CreativeType.HTML -> {
                // Inject ExternalLinkHandlerImpl into the HTML interstitial WebView
                // for external-link routing.
                val timeProvider = TimeProviderService()
                // The start time is taken before the constructor arguments are evaluated, so the
                // metric also covers building the ExternalLinkHandlerImpl and OmidCreativeInfo.
                val webViewCreateStart = timeProvider.uptimeMillis()
                val mraidWebView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                )
                // The difference is clamped at zero so the reported duration is never negative;
                // for example, a start of 5000 and an end of 5012 reports 12.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (timeProvider.uptimeMillis() - webViewCreateStart).coerceAtLeast(0L),
                )
                // The close delay comes from playerConfig?.closeDelay through
                // resolveCloseButtonDelay, and a new TimeProviderService is given here rather than
                // the one used for timing above.
                MraidBidInterstitial(
                    context = context,
                    adm = adm,
                    mraidWebView = mraidWebView,
                    listener = listener,
                    telemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                )
            }
            CreativeType.VAST -> {
                // VAST renderer backed by VastWebView.
                val timeProviderService = TimeProviderService()
                val createStartMs = timeProviderService.uptimeMillis()
                // Unlike the HTML branch, the TimeProviderService that measures creation is shared
                // with both the VastWebView and VastBidInterstitial.
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = timeProviderService,
                )
                // Emit the WebView-creation duration.
                rendererTelemetry.track(
                    name = "renderer_webview_create_ms",
                    value = (timeProviderService.uptimeMillis() - createStartMs).coerceAtLeast(0L),
                )
                VastBidInterstitial(
                    context = context,
                    adm = adm,
                    vastWebView = vastWebView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = timeProviderService,
                )
            }
            // error throws IllegalStateException, so native markup reaching this factory fails at
            // creation time.
            CreativeType.NATIVE ->
                error("CloudX NATIVE creative on an interstitial placement -- not renderable")
        }
    }
}
