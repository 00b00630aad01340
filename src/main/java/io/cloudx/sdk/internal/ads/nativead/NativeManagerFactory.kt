/*
 * Builds one NativeManager per native ad unit by wiring a bid client, an auction coordinator and a
 * generic ad loader, and it also turns each winning bid into a concrete native adapter. A call to
 * createNativeManager makes a fresh BidApi, AuctionCoordinator and CXAdLoader for that unit, then
 * hands the loader to NativeManager along with cache, TTL, concurrency and preload settings. For
 * each bid the loader wins, its loadedAdProvider lambda builds the ad model, a lifecycle tracker
 * and a NativeAdapterWrapper. The wrapper later calls createAdapter with its own listener.
 * createAdapter either renders CloudX creatives in the SDK or delegates to a registered network
 * factory.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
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
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat

/**
 * Holds shared trackers and settings, so every manager it creates reports to the same session,
 * event and metrics trackers and the same optional price feed.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (io.cloudx.sdk.internal.AdNetwork) -> AdapterInitOutcome,
) {

    /**
     * Only the application context is kept and passed on, so managers and adapters never hold the
     * caller's Activity or other short-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * The provider lambdas are stored rather than called here, so placement, custom data and
     * extras are read when they are needed.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        val adType = AdType.Native
        // Timeout and retry count come from the ad unit; the timeout is widened to Long from the
        // unit's numeric field.
        val bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        )
        // Arbitration is switched on or off for each unit through the config.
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
        // The loader is typed to NativeWrapper, so the provider below must return a LoadedAd whose
        // wrapper fits that type.
        val adLoader = CXAdLoader<NativeWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            loadedAdProvider = { bidContext ->
                val placement = placementProvider()
                val ad = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placement,
                )
                val adLifecycleTracker = AdLifecycleTracker(
                    context = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )
                val wrapper = NativeAdapterWrapper(
                    ad = ad,
                    adLifecycleTracker = adLifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    isTransferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                ) { adListener ->
                    createAdapter(bidContext, adapterLocalExtrasProvider(), adListener)
                }
                LoadedAd(wrapper, ad)
            },
        )
        // cacheEnabledProvider re-reads both flags on every call. The preload config instead
        // receives the value computed at this moment. Both fillTtlMs arguments come from the same
        // inputs, so the two TTLs match.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            cacheEnabledProvider = { config.adCacheConfig.enabled && adUnit.adCacheEnabled },
            // Default and adapter-contract TTLs are one hour.
            fillTtlMs = resolveFillTtl(
                serverCacheTtlMs = adUnit.cacheTtlMs,
                formatExpiryMs = NativeManager.EXPIRATION_TIMEOUT_MS,
                defaultTtlMs = 3_600_000L,
            ),
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = PreloadConfig.from(
                adCacheConfig = config.adCacheConfig,
                adUnit = adUnit,
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = resolveFillTtl(
                    serverCacheTtlMs = adUnit.cacheTtlMs,
                    formatExpiryMs = NativeManager.EXPIRATION_TIMEOUT_MS,
                    defaultTtlMs = 3_600_000L,
                ),
                publisherExtrasProvider = pubBidRequestExtrasProvider,
            ),
        )
    }

    /**
     * Two routes lead to the result. A bid from the CloudX network becomes an in-SDK renderer over
     * its adm markup. Any other network is looked up in the native factory map. Both routes
     * receive the same listener, so adapter callbacks reach the wrapper that asked for them.
     */
    @VisibleForTesting
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        val bid = bidContext.bid
        // Because this branch returns, a CloudX bid never reaches the factory lookup, and CloudX
        // needs no registered factory.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A null creativeType throws IllegalArgumentException here, before any adapter is
            // built.
            val creativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Native slot only renders native creatives; any other non-null creativeType
            // on a native slot is a programming error -- fail fast at the call site.
            check(creativeType == CreativeType.NATIVE) {
                "CloudX ${creativeType.name} creative on a native placement -- not renderable"
            }
            // The renderer gets a logger tagged with the ad unit id. It also gets telemetry built
            // from the bid, the auction id and the auction payload, so its render metrics can be
            // linked to the auction that produced them.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bid.adm,
                listener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Native.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }
        // The lookup is keyed by the bid's network, so each network needs its own native factory
        // entry.
        val factory = adapterFactories.nativeAds[bid.adNetwork]
        // If no factory is registered, an IllegalStateException is thrown that names the network.
        // The wrapper's adapter creation therefore fails instead of returning a placeholder.
        if (factory == null) {
            val name = bid.adNetwork.networkName
            throw IllegalStateException(
                "No native ad adapter factory registered for '$name'. " +
                    "Ensure the $name adapter module is included as a dependency and registers a native ad factory."
            )
        }
        // serverExtras come from the bid's adapterExtras and localExtras from the caller. The
        // component label is built from the network value's string form.
        val adapterParams = AdapterParamsFactory.createNativeParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = localExtras,
            listener = listener,
            component = "${bidContext.bid.adNetwork}NativeAdapter",
        )
        // The factory alone decides the concrete adapter type; this method only forwards the
        // params built above.
        return factory.create(adapterParams)
    }
}
