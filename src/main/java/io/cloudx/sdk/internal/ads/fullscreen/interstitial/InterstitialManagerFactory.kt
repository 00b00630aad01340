/*
 * Assembles the interstitial loading pipeline for one ad unit: an auction coordinator feeds a
 * bid-driven ad loader, which an orchestrator wraps when the unit has a load plan, and the result
 * is returned inside an InterstitialManager with cache and preload settings. Each winning bid
 * becomes a LoadedAd whose adapter wrapper defers adapter creation to createAdapter. createAdapter
 * picks the renderer for CloudX bids and the per-network adapter factory for all other bids.
 * Creating a manager also registers a preload loader on the ad unit's coordinator and hands it
 * this factory. Trackers, config, the app context and the mediator wrapper factory are held once
 * and shared by every manager built here.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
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
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Builds [InterstitialManager] instances for interstitial ad units.
 */
@Suppress("LongParameterList")
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    mediatorReadiness: MediatorReadinessRegistry = MediatorReadinessRegistry(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /**
     * Only the application context is stored, and it is what every BidApi, renderer, adapter
     * params object, mediator wrapper and broadcast notifier built here receives, so none of them
     * keeps the caller's context.
     */
    private val appContext: Context = context.applicationContext

    /**
     * One wrapper factory is shared across all ad units. It is reached only through the
     * orchestrator branch below, so units without a load plan never use it.
     */
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(
        appContext,
        mediatorFactories,
        mediatorReadiness,
    )

    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXInterstitialAd {

        // The bid loader is always built. With a load plan it becomes the orchestrator's
        // bidLoader; without one it is the loader the manager uses directly.
        val adUnitBasedAdLoader = createCXAdLoader(
            adUnit,
            pubBidRequestExtrasProvider
        )
        // A null loadPlan skips the orchestrator, and the elvis at the end falls back to the plain
        // bid loader.
        val adLoaderWithMediator = adUnit.loadPlan
            ?.let { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Interstitial,
                    loadPlan = loadPlan,
                    bidLoader = adUnitBasedAdLoader,
                    fullscreenWrapperFactory = { attempt, adLifecycleTracker ->
                        mediatorWrapperFactory.createInterstitial(
                            adUnitId = adUnit.id,
                            attempt = attempt,
                            adLifecycleTracker = adLifecycleTracker,
                        )
                    },
                    mediatorAdLifecycleTrackerFactory = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    timeProvider = timeProvider,
                )
            }
            ?: adUnitBasedAdLoader
        // Caching needs both the global switch and the unit flag. For example, a global true with
        // a unit false gives false.
        val adCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The TTL is computed once and passed to both PreloadConfig and the manager, so both work
        // with the same fill lifetime.
        val fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        val preloadConfig = PreloadConfig.from(
            adCacheConfig = config.adCacheConfig,
            adUnit = adUnit,
            cacheEnabled = adCacheEnabled,
            fillTtlMs = fillTtlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // This runs on every manager creation. Each call assigns a fresh preload loader to the
        // coordinator returned for this ad unit id.
        registerPreloadLoader(adUnit, AdType.Interstitial, preloadConfig)
        // cacheEnabledProvider captures the value computed above, so it keeps returning the flag
        // as it was when this manager was created. The show confirmation timeout is widened to
        // Long here.
        return InterstitialManager(
            adUnit.id,
            adLoaderWithMediator,
            adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { adCacheEnabled },
            fillTtlMs = fillTtlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Passed to the orchestrator as a function reference, so it builds one tracker per mediation
     * attempt context. The ad type is fixed to Interstitial.
     */
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.Interstitial,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
    )

    /**
     * The coordinator must exist before the loader, because buildAdLoader takes it as an argument.
     * Both builders are internal, so holders of this factory can call them separately.
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<InterstitialWrapper> {
        val adType = AdType.Interstitial

        val auctionCoordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )

        return buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = auctionCoordinator,
        )
    }

    /**
     * Each call builds a fresh BidApi from this unit's response timeout and retry count. Arbiter
     * enablement is resolved per ad unit from config.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaService = neftaService,
        arbiterEnabled = config.isArbiterEnabledFor(adUnit),
        bidApi = BidApi(
            context = this.appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = this.eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(this.appContext),
        ),
        eventTelemetryTracker = this.eventTelemetryTracker,
        metricsTelemetryTracker = this.metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
    )

    /**
     * loadedAdProvider runs once per winning bid and builds a new lifecycle tracker each time.
     * Only bids from AdNetwork.CloudX are marked transferable. The adapter itself is not created
     * here: the wrapper receives a lambda that calls createAdapter with the listener it supplies.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<InterstitialWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        loadedAdProvider = { bidContext: BidContext ->
            val cxAd = bidContext.toCloudXAd(adFormat = CloudXAdFormat.INTERSTITIAL)
            // Per-ad lifecycle tracker created on bid win; the adapter wrapper holds it.
            val lifecycleTracker = AdLifecycleTracker(
                context = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            LoadedAd(
                wrapper = InterstitialAdapterWrapper(
                    ad = cxAd,
                    adLifecycleTracker = lifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                    createInterstitialAdapter = { listener -> createAdapter(bidContext, adUnit.name, listener) },
                ),
                ad = cxAd,
            )
        },
        isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
    )

    /**
     * Registers an [InterstitialPreloadLoader] with the ad unit's coordinator
     * obtained via [AdUnitCoordinators.forAdUnit].
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        // Passing this factory lets the preload loader build loaders with the same shared
        // trackers, config and callbacks as the manager.
        AdUnitCoordinators.forAdUnit(adUnit.id).preloadLoader =
            InterstitialPreloadLoader(
                factory = this,
                adUnit = adUnit,
                adType = adType,
                preloadConfig = preloadConfig,
            )
    }

    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        // Branching is on the bid's network alone. CloudX bids render through the built-in
        // renderer, and every other network goes through the registered adapter factories.
        return when {
            // For CloudX bids, creativeType must be non-null. Otherwise requireNotNull throws
            // IllegalArgumentException carrying the message below, at the point the wrapper first
            // asks for the adapter.
            bidContext.bid.adNetwork == AdNetwork.CloudX -> {
                adapterFactories.renderer.interstitial
                    .create(
                        context = appContext,
                        adm = bidContext.bid.adm,
                        listener = listener,
                        creativeType = requireNotNull(bidContext.bid.creativeType) {
                            "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                        },
                        playerConfig = bidContext.bid.playerConfig,
                        rendererTelemetry = MetricsRendererTelemetry(
                            metricsTelemetryTracker,
                            buildRendererTelemetryContext(
                                bid = bidContext.bid,
                                auctionId = bidContext.auctionId,
                                adType = AdType.Interstitial.name,
                                auctionPayload = bidContext.auctionPayload,
                            ),
                        ),
                        bidId = bidContext.bid.id,
                        adomain = bidContext.bid.adomain,
                    )
            }
            else -> {
                // Mediated networks get params from the bid's adm and adapterExtras, with empty
                // local extras. The component label is built from the network's string form, so a
                // network printing as N becomes "NInterstitialAdapter".
                AdapterParamsFactory.createInterstitialParams(
                    context = appContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    serverExtras = bidContext.bid.adapterExtras,
                    localExtras = emptyMap(),
                    listener = listener,
                    component = "${bidContext.bid.adNetwork}InterstitialAdapter"
                ).let {
                    // Precondition: adapterFactories.interstitials must contain an entry for the
                    // bid's network. If it does not, the non-null assertion throws
                    // NullPointerException when the adapter is created.
                    adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(it)
                }
            }
        }
    }
}
