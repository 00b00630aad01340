/*
 * Builds, for each app-open ad unit, an AppOpenManager along with the auction, loading and preload
 * parts it needs. createAppOpenManager first builds an AuctionCoordinator, then a CXAdLoader that
 * uses it, then registers a preload loader for the unit, and only then creates the manager. The
 * loader turns each winning bid into an AppOpenAdapterWrapper, but the network adapter itself is
 * built later, when the wrapper calls createAdapter. createAdapter then picks a native app-open
 * adapter or an interstitial adapter wrapped to act as app-open.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/*
 * Builds app-open managers together with their auction, loading and preload pipeline.
 */
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * The application context is taken once and reused for the bid API, adapter params and fill
     * notifier, so none of them keeps a reference to the caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * Called once per ad unit; each call builds a new coordinator, loader, preload config and fill
     * notifier, and registers a new preload loader.
     */
    fun createAppOpenManager(adUnit: Config.AdUnit.AppOpen, pubBidRequestExtrasProvider: () -> Map<String, Any>): AppOpenManager {
        val adType = AdType.AppOpen
        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        val adLoader = buildAdLoader(adUnit, adType, auctionCoordinator)

        // Caching needs both the global cache config and the unit's flag to be on; for example,
        // global true with unit false gives false, and the manager's provider keeps returning that
        // captured value.
        val fillCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // Long.MAX_VALUE is passed as the format expiry and 240_000 ms (four minutes) as the
        // default. The single result goes to both the preload config and the manager, so both use
        // the same fill lifetime.
        val fillTtlMs = resolveFillTtl(
            serverCacheTtlMs = adUnit.cacheTtlMs,
            formatExpiryMs = Long.MAX_VALUE,
            defaultTtlMs = 240_000L,
        )

        // The preload config gets the same cache flag, TTL and publisher extras provider as the
        // manager, so preloaded and on-demand loads send the same extras.
        val preloadConfig = PreloadConfig.from(
            adCacheConfig = config.adCacheConfig,
            adUnit = adUnit,
            cacheEnabled = fillCacheEnabled,
            fillTtlMs = fillTtlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // Registration happens before the manager exists, so a preload loader for this unit id is
        // already in place when the manager is returned.
        registerPreloadLoader(adUnit, adType, preloadConfig)

        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { fillCacheEnabled },
            fillTtlMs = fillTtlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Takes the general Config.AdUnit type rather than the app-open one, and is internal so
     * AppOpenPreloadLoader, which is given this factory, can reach it; every call creates a
     * separate BidApi.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        // The endpoint comes from the global config; the response timeout and retry count come
        // from the ad unit, with the timeout widened to Long.
        val bidApi = BidApi(
            appContext,
            config.auctionEndpointUrl,
            adUnit.bidResponseTimeoutMillis.toLong(),
            adUnit.bidRequestMaxRetries,
            eventTelemetryTracker,
            BidResponseOverrideLoaderFactory.create(appContext),
        )
        // The arbiter flag is read from config once here, so later config changes don't reach an
        // existing coordinator.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
    }

    /**
     * Builds the loader that turns bid contexts into loaded ads; only the CloudXAd and lifecycle
     * tracker are made eagerly, while adapter creation waits until the wrapper passes in its
     * listener.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> {
        // transferable is true only when the winning bid's network is CloudX. The same cloudXAd
        // object is used both inside the wrapper and as LoadedAd.ad.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            loadedAdProvider = { bidCtx ->
                val cloudXAd = bidCtx.toCloudXAd(CloudXAdFormat.APP_OPEN)
                LoadedAd(
                    wrapper = AppOpenAdapterWrapper(
                        cloudXAd,
                        AdLifecycleTracker(
                            bidCtx.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker,
                            eventTelemetryTracker,
                            metricsTelemetryTracker,
                            realizedPriceFeed,
                        ),
                        bidPayload = bidCtx.bidPayload,
                        transferable = bidCtx.bid.adNetwork == AdNetwork.CloudX,
                        createAppOpenAdapter = { listener -> createAdapter(bidCtx, adUnit.name, listener) },
                    ),
                    ad = cloudXAd,
                )
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        // Each preload builds a fresh auction coordinator and loader, so preloaded fills never
        // share bid state with the loader handed to the manager.
        val preloadLoader = AppOpenPreloadLoader(this, adUnit, adType, preloadConfig)
        // Assigns to the entry that forAdUnit returns for this id; calling again for the same id
        // puts a newer loader in that property.
        AdUnitCoordinators.forAdUnit(adUnit.id).preloadLoader = preloadLoader
    }

    /**
     * Runs lazily, once the wrapper supplies its app-open listener.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        // CloudX bids, and networks without an app-open adapter factory, go through an
        // interstitial adapter wrapped in InterstitialBackedAppOpenAdapter; other networks
        // use their own app-open adapter.
        val appOpenFactory = adapterFactories.appOpens[bidContext.bid.adNetwork]
        // A CloudX bid takes the interstitial path even when an app-open factory exists for
        // CloudX; a network with no app-open factory takes it too, and its interstitial factory is
        // looked up next.
        return if (bidContext.bid.adNetwork == AdNetwork.CloudX || appOpenFactory == null) {
            // The app-open listener is adapted to an interstitial listener, so callbacks from the
            // interstitial adapter reach the app-open listener.
            InterstitialBackedAppOpenAdapter(
                delegate = createInterstitialAdapter(
                    bidContext = bidContext,
                    adUnitName = adUnitName,
                    listener = listener.asInterstitialAdapterListener(),
                ),
            )
        } else {
            // Local extras are always empty here. The component label is the network's string form
            // followed by AppOpenAdapter.
            val adapterParams = AdapterParamsFactory.createAppOpenParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = mapOf(),
                listener = listener,
                component = "${bidContext.bid.adNetwork}AppOpenAdapter",
            )
            // Reached only when a factory exists and the network is not CloudX, so there is no
            // null check.
            appOpenFactory.create(adapterParams)
        }
    }

    /**
     * The CloudX branch renders with the SDK's built-in interstitial renderer; the other branch is
     * reached from createAdapter only when no app-open factory exists for the network.
     */
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter =
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // If creativeType is null, requireNotNull throws IllegalArgumentException with the
            // given message. The renderer telemetry is tagged with the AppOpen type name, not an
            // interstitial one.
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                playerConfig = bidContext.bid.playerConfig,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.AppOpen.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        } else {
            // These are built with the same fields as the app-open params; only the component
            // label differs, ending in InterstitialAdapter.
            val params = AdapterParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = mapOf(),
                listener = listener,
                component = "${bidContext.bid.adNetwork}InterstitialAdapter",
            )
            // If the network has neither factory, a FailedInterstitialAdapter with INTERNAL_ERROR
            // is returned in place of a thrown exception, and it carries the listener.
            adapterFactories.interstitials[bidContext.bid.adNetwork]?.create(params)
                ?: FailedInterstitialAdapter(
                    listener = listener,
                    error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        message = "No app-open or interstitial adapter for network ${bidContext.bid.adNetwork.networkName}",
                    ),
                )
        }
}
