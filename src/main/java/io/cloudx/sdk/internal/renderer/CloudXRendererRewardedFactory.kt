/*
 * Builds the rewarded adapter for one bid from its creative type. HTML markup becomes an
 * MraidWebView wrapped in MraidBidRewarded, VAST markup becomes a VastWebView wrapped in
 * VastBidRewarded, and NATIVE throws. In both renderable branches the WebView is built first and
 * its construction time is reported as renderer_webview_create_ms. The WebView, markup, reward,
 * listener and telemetry then go to the renderer. OMID data from the optional bidId and adomain
 * goes to the WebView for HTML and to the renderer for VAST.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Instantiates the rewarded renderer implementation that the ad's [CreativeType]
 * calls for. [CreativeType.HTML] uses [MraidWebView] + [MraidBidRewarded];
 * [CreativeType.VAST] uses [VastWebView] + [VastBidRewarded].
 * [CreativeType.NATIVE] is not renderable on a rewarded placement and throws.
 */
internal object CloudXRendererRewardedFactory {

    /**
     * The same reward object is handed to whichever renderer is built, and nothing here checks or
     * changes it. A null playerConfig means the HTML branch resolves its close delay from null,
     * while the VAST branch receives null directly.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        // Optional OMID inputs.
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")
        return when (creativeType) {
            CreativeType.HTML -> {
                // Inject ExternalLinkHandlerImpl into the HTML rewarded WebView
                // for external-link routing.
                val timeProvider = TimeProviderService()
                val webViewCreateStart = timeProvider.uptimeMillis()
                // The rewarded HTML WebView is created with MraidPlacementType.INTERSTITIAL as its
                // placement type, the same value the interstitial factory passes.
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
                // Elapsed uptime is clamped at zero; with a start of 800 and an end of 807 the
                // metric value is 7.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (timeProvider.uptimeMillis() - webViewCreateStart).coerceAtLeast(0L),
                )
                // MraidBidRewarded gets its own new TimeProviderService, separate from the one
                // that timed the WebView.
                MraidBidRewarded(
                    context = context,
                    adm = adm,
                    mraidWebView = mraidWebView,
                    reward = reward,
                    listener = listener,
                    telemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                )
            }
            CreativeType.VAST -> {
                // VAST renderer backed by VastWebView.
                val timeProviderService = TimeProviderService()
                // One TimeProviderService serves as the creation timer and as the clock for both
                // VastWebView and VastBidRewarded.
                val createStartMs = timeProviderService.uptimeMillis()
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = timeProviderService,
                )
                rendererTelemetry.track(
                    name = "renderer_webview_create_ms",
                    value = (timeProviderService.uptimeMillis() - createStartMs).coerceAtLeast(0L),
                )
                VastBidRewarded(
                    context = context,
                    adm = adm,
                    vastWebView = vastWebView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = timeProviderService,
                )
            }
            // error throws IllegalStateException, so a native bid sent here fails when the adapter
            // is created.
            CreativeType.NATIVE ->
                error("CloudX NATIVE creative on a rewarded placement -- not renderable")
        }
    }
}
