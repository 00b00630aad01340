/*
 * Builds everything a banner-style ad view needs for one ad unit, and picks the adapter that
 * renders each winning bid. createAdViewManager chains a BidApi into an AuctionCoordinator, passes
 * that to a CXAdLoader whose loaded-ad provider is an AdViewAdLoader holding this factory, and
 * wraps the loader in an AdViewManager tuned by Config and the ad unit. createAdapter chooses an
 * adapter from the bid's network, creative type and markup type. The factory keeps only its
 * constructor values, so each call builds new instances and nothing is shared between ad units
 * except those values.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds app-wide dependencies that are shared by every manager it builds; the trackers and
 * realizedPriceFeed are internal, so other classes in the module can reach them through the
 * factory.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {

    /**
     * Each call builds a separate bidding, loading and refresh pipeline for one ad unit and
     * container. The provider lambdas are passed on and not called here, so they are read whenever
     * the pipeline needs them.
     */
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AdViewManager {
        // Kept in milliseconds here and turned into seconds only when the manager is built.
        val refreshRate =
            adUnit.refreshRateMillis
        // The same TTL is given to both the manager and its preload config, so both work with one
        // value.
        val fillTtlMs =
            io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)

        // The slot size is derived from the ad type, not the ad unit, and the loader and adapter
        // use it to build params and to check whether native content can render.
        val adViewSize = adType.size()

        // Timeout and retry limits come per ad unit, so each unit's BidApi can behave differently
        // against the same auction endpoint.
        val bidApi = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context),
        )

        // The arbiter flag is resolved for this ad unit once, when the manager is built.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )

        // Builds the banner wrapper for a won bid; the adapter itself comes from createAdapter.
        val adViewAdLoader = AdViewAdLoader(
            placementProvider = placementProvider,
            customDataProvider = customDataProvider,
            adType = adType,
            factory = this,
            adViewContainer = adViewContainer,
            context = context,
            adViewSize = adViewSize,
            adUnit = adUnit,
        )

        // The adapter load timeout and optimistic-loading flag are fixed here;
        // awaitAdapterInitConcluded lets the loader suspend until a network's adapter has finished
        // initializing.
        val adLoader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            loadedAdProvider = adViewAdLoader::load,
            isOptimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )

        // reloadIntervalSeconds is the millisecond rate divided by 1000, so a rate of 30000 gives
        // 30. cacheEligible is a lambda that reads config on each call, while preloadConfig
        // receives the same condition computed once now.
        return AdViewManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            isAdShowingFlow = bannerVisibility,
            reloadIntervalSeconds = refreshRate / 1000,
            isAutoRefreshDisabled = adUnit.autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            isOptimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            cacheEligible = { config.adCacheConfig.enabled && adUnit.adCacheEnabled },
            fillTtlMs = fillTtlMs,
            fillResultSink = io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier(context),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = io.cloudx.sdk.internal.ads.coordinator.PreloadConfig.from(
                adCacheConfig = config.adCacheConfig,
                adUnit = adUnit,
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = fillTtlMs,
                publisherExtrasProvider = pubBidRequestExtrasProvider,
            ),
            adViewContainer = adViewContainer,
        )
    }

    /**
     * Maps one won bid to an adapter along three routes in order: CloudX renderer bids, OpenRTB
     * native markup from other networks, and the default per-network banner factory. Every route
     * passes adm, adapterExtras, an empty localExtras map, the slot size and the listener.
     */
    @VisibleForTesting
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // Every branch below reads from this bid; the auction id, payload and ad unit id come from
        // bidContext.
        val bid = bidContext.bid

        // CloudX renderer path: route by creativeType.
        if (bid.adNetwork == AdNetwork.CloudX) {
            val creativeType = bid.creativeType
            // require throws IllegalArgumentException when the type is null, and after it the
            // compiler treats creativeType as non-null.
            require(creativeType != null) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Native creative from the CloudX renderer: bridged into the banner slot through the native adapter.
            if (creativeType == CreativeType.NATIVE) {
                // Built before parsing so the failure paths below can report with the bid's
                // auction context.
                val nativeTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adType = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                )
                // Parsing failures are sorted for telemetry and then rethrown, so the caller still
                // sees the original exception. Exceptions of other types pass through without
                // being tracked.
                val assets = try {
                    io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (e: IllegalStateException) {
                    // parse_failure: malformed ADM; no_renderable_asset: nothing in it can be rendered.
                    nativeTelemetry.track(
                        "renderer_native_parse_error",
                        if (e.cause != null) "parse_failure" else "no_renderable_asset",
                    )
                    throw e
                }
                // The image counts as usable only when the URL is present, not blank, and accepted
                // by RendererClickUrlPolicy.toImageUrl.
                val imageRenderable = assets.mainImageUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { RendererClickUrlPolicy.toImageUrl(it) } != null
                // A title or CTA always shows; the body only shows outside the standard banner slot.
                val hasVisibleText = !assets.title.isNullOrBlank() ||
                    !assets.callToAction.isNullOrBlank() ||
                    (adViewSize != CloudXAdViewSize.Standard && !assets.body.isNullOrBlank())
                // The main image is only drawn outside the standard banner slot.
                val slotRendersImage = adViewSize != CloudXAdViewSize.Standard && imageRenderable
                // Example: in a Standard slot, an ad with only a body and an image has no visible
                // text and no drawn image, so it is rejected. The same ad in any other size
                // passes.
                if (!hasVisibleText && !slotRendersImage) {
                    nativeTelemetry.track(
                        "renderer_native_parse_error",
                        "not_renderable_in_slot",
                    )
                    // The exception is thrown after the telemetry event, so each rejected bid is
                    // recorded once with the reason not_renderable_in_slot.
                    throw IllegalStateException(
                        "CloudX native bid is not renderable in a $adViewSize slot",
                    )
                }
                // Unlike the native route for other networks below, this branch builds params from
                // the context as passed in.
                val innerParams = AdapterParamsFactory.createAdViewParams(
                    context = context,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    serverExtras = bid.adapterExtras,
                    localExtras = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    component = "CloudXRendererNativeInBanner",
                )
                val rendererNativeFactory =
                    io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory(
                        rendererTelemetry = nativeTelemetry,
                    )
                // The native renderer factory is given to the bridge, which is returned as the
                // slot's CloudXAdViewAdapter.
                return NativeAdViewBridge(innerParams, rendererNativeFactory)
            }
            // All non-native CloudX creative types go to the renderer banner factory along with
            // player config, request id, advertiser domains and the inline-video flags from device
            // config.
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = creativeType,
                playerConfig = bid.playerConfig,
                adViewSize = adViewSize,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adType = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                requestId = bid.id,
                adomain = bid.adomain,
                omidInlineVideo = config.deviceConfig.omidInlineVideoEnabled,
                inlineVideoStartMuted = config.deviceConfig.inlineVideoMuteEnabled,
            )
        }

        // Native bid in a banner/mrec slot: routed via the OpenRTB markup type.
        if (bid.mtype == io.cloudx.sdk.internal.bid.OpenRtbMarkupType.Native) {
            // Bids are looked up by adNetwork. If no native factory is registered, an
            // IllegalStateException that names the raw network string is thrown.
            val nativeFactory = adapterFactories.nativeAds[bid.adNetwork]
                ?: throw IllegalStateException(
                    "No native ad factory registered for " +
                        "'${bid.networkNameRaw}' \u2014 required for native-in-banner routing",
                )
            // This route builds its params from the application context, not the caller's context.
            val appContext = context.applicationContext
            val innerParams = AdapterParamsFactory.createAdViewParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bid.adm,
                serverExtras = bid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                component = "${bid.adNetwork.networkName}BannerAdapter",
            )
            // Uses the same bridge type as the CloudX native route, but with the network's own
            // native factory.
            return NativeAdViewBridge(innerParams, nativeFactory)
        }

        // The component label is the network name followed by BannerAdapter, the same label the
        // native route uses for that network.
        val params = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            component = "${bid.adNetwork.networkName}BannerAdapter",
        )

        // Precondition: a banner factory must be registered for bid.adNetwork, because the
        // non-null assertion fails for any network missing from banners.
        return adapterFactories.banners[bid.adNetwork]!!.create(
            params = params,
        )
    }
}
