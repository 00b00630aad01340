/*
 * Builds the rewarded ad objects for configured ad units, all sharing one set of trackers, bid
 * signals and a mediator wrapper factory held by this factory. createRewardedManager first builds
 * a CloudX loader from an AuctionCoordinator and a CXAdLoader. It wraps that loader in an
 * OrchestratorAdLoader when the unit has a load plan. It then works out cache and preload settings
 * and registers a preload loader for the unit. It returns a RewardedManager. For each won bid, the
 * loader's provider wraps the bid in a RewardedAdapterWrapper, whose adapter comes from
 * createAdapter through a lambda, either the built-in renderer for CloudX bids or the network's
 * registered adapter factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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
 * Only the constructor reads context, mediatorFactories and mediatorReadiness; none is kept as a
 * property. bidTokenRefiller has no default, so callers must pass it or an explicit null, while
 * the other nullable collaborators default to null.
 */
internal class RewardedManagerFactory(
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
    private val awaitAdapterInitConcluded: suspend (adNetwork: AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * Every loader, adapter, BidApi and notifier built here receives this application context,
     * never the context passed to the constructor.
     */
    private val appContext = context.applicationContext
    // Built once at construction and shared by every rewarded manager of this factory.
    private val mediatorWrapperFactory =
        MediatorFullscreenWrapperFactory(appContext, mediatorFactories, mediatorReadiness)

    /**
     * Each call builds a new loader chain and a new RewardedManager. As a side effect it also sets
     * the preload loader of the unit's coordinator, so calling it twice for one unit id leaves the
     * second call's preload loader in place.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXRewardedAd {
        // The CloudX loader is always built, even with a load plan, because the orchestrator takes
        // it as its bidLoader.
        val cxRewardedAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)

        // With a load plan, route through the mediation orchestrator; otherwise
        // use the CloudX loader directly.
        val adLoader = adUnit.loadPlan?.let { plan ->
            OrchestratorAdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = AdType.Rewarded,
                loadPlan = plan,
                bidLoader = cxRewardedAdLoader,
                fullscreenWrapperFactory = { attempt, adLifecycleTracker ->
                    mediatorWrapperFactory.createRewarded(adUnit.id, attempt, adLifecycleTracker)
                },
                // Per-attempt lifecycle tracker for mediated ads.
                mediatorAdLifecycleTrackerFactory = ::createMediatorAdLifecycleTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                timeProvider = timeProvider,
            )
        } ?: cxRewardedAdLoader

        // Fill/preload infrastructure setup.
        val fillCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The unit's cacheTtlMs is passed together with the two fixed values shown. The result
        // goes to both PreloadConfig and RewardedManager, so preloaded and directly loaded fills
        // use one TTL.
        val fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        // The cache flag given here already combines the global switch with the unit's own flag.
        // If either is false, preloading sees caching as disabled.
        val preloadConfig = PreloadConfig.from(
            adCacheConfig = config.adCacheConfig,
            adUnit = adUnit,
            cacheEnabled = fillCacheEnabled,
            fillTtlMs = fillTtlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )

        // Register the preload loader with this ad unit's coordinator.
        registerPreloadLoader(adUnit, AdType.Rewarded, preloadConfig)

        // cacheEnabledProvider returns the flag captured above, so the manager does not notice
        // later config changes. The int show-confirmation timeout is widened to Long, and each
        // manager gets its own BroadcastFillSourceNotifier.
        return RewardedManager(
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

    // Per-attempt lifecycle tracker for mediated rewarded ads.
    internal fun createMediatorAdLifecycleTracker(attemptContext: TelemetryAuctionContext): MediatorAdLifecycleTracker {
        // A fresh tracker is made on every call, so each mediated attempt records its own context
        // while sharing the factory's session, event and metrics trackers.
        return MediatorAdLifecycleTracker(
                attemptContext = attemptContext,
                adType = AdType.Rewarded,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
            )
    }

    /**
     * Produces the plain CloudX path, an auction coordinator feeding a CXAdLoader, with the ad
     * type fixed to Rewarded for both.
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>
    ): CXAdLoader<RewardedWrapper> {
        // The publisher extras provider is passed as a function, not a map, so the coordinator can
        // read the extras at request time instead of when the manager is built.
        val auctionCoordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = AdType.Rewarded,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider
        )
        // The coordinator built just above goes only into this loader. Preloads get their own pair
        // through the preload loader.
        return buildAdLoader(
            adUnit = adUnit,
            adType = AdType.Rewarded,
            auctionCoordinator = auctionCoordinator
        )
    }

    /**
     * Each call makes a new BidApi and a new bid-response override loader, so coordinators never
     * share a bid client. The arbiter flag is resolved per unit from config, and the per-unit
     * timeout and retry count are read from the unit.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ) = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaService = neftaService,
        arbiterEnabled = config.isArbiterEnabledFor(adUnit),
        bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        ),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
    )

    /**
     * loadedAdProvider runs once per bid that the loader turns into an ad. Each run creates a
     * CloudXAd with the REWARDED format and its own AdLifecycleTracker, and the same CloudXAd
     * instance goes to both the wrapper and the LoadedAd. transferable is true only for bids from
     * the CloudX network. The trailing lambda builds the adapter only when the wrapper calls it
     * with its listener.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator
    ): CXAdLoader<RewardedWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        loadedAdProvider = { bidContext: BidContext ->
            val cloudXAd = bidContext.toCloudXAd(adFormat = CloudXAdFormat.REWARDED)

            val lifecycleTracker = AdLifecycleTracker(
                context = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )

            LoadedAd(
                wrapper = RewardedAdapterWrapper(
                    ad = cloudXAd,
                    adLifecycleTracker = lifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                ) { adapterListener ->
                    createAdapter(
                        bidContext = bidContext,
                        adUnitName = adUnit.name,
                        reward = adUnit.reward,
                        listener = adapterListener,
                    )
                },
                ad = cloudXAd
            )
        },
        isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
    )

    /**
     * The preload loader gets this factory itself, so it builds its coordinator and loader through
     * the same construction methods and collaborators as the manager.
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        // Each preload builds a fresh auction coordinator and loader, so preloads share no auction
        // state with the manager's own loader.
        val loader = RewardedPreloadLoader(
            factory = this,
            adUnit = adUnit,
            adType = adType,
            preloadConfig = preloadConfig,
        )
        // Registering replaces any loader already set for this ad unit id, so creating a second
        // manager for the same unit redirects preloads to the newest factory call.
        AdUnitCoordinators.forAdUnit(adUnit.id).preloadLoader = loader
    }

    // CloudX bids render through the built-in renderer; other networks go through
    // their registered adapter factory.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter {
        // The branch depends only on the bid's network, the same test that sets transferable
        // above, so a transferable wrapper always renders through the built-in renderer.
        return if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // The renderer factory is taken from adapterFactories on every call, not cached by
            // this factory.
            val cloudXFactory = adapterFactories.renderer.rewarded
            // A CloudX bid without a creativeType throws IllegalArgumentException here, when the
            // wrapper first builds its adapter, not while the bid is parsed. The renderer
            // telemetry context combines the bid, its auction id and payload, and the Rewarded
            // type name.
            cloudXFactory.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                listener = listener,
                creativeType = bidContext.bid.creativeType
                    ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"),
                playerConfig = bidContext.bid.playerConfig,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Rewarded.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        } else {
            // Server extras come from the bid, and local extras are always empty. The component
            // label is the network's string form followed by RewardedAdapter, for example CloudX
            // plus RewardedAdapter when a network prints as CloudX.
            val params = AdapterParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                reward = reward,
                listener = listener,
                component = "${bidContext.bid.adNetwork}RewardedAdapter"
            )
            // If no rewarded adapter factory is registered for the bid's network, the map lookup
            // returns null and the not-null assertion throws NullPointerException when the wrapper
            // asks for its adapter.
            adapterFactories.rewardedAds[bidContext.bid.adNetwork]!!.create(params)
        }
    }

}
