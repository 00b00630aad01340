package io.cloudx.sdk.internal.ilrd

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.AppLovinAuctionPlacement
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorAdFingerprint
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class IlrdTracker(
    /**
     * ILRD Service: starts ILRD providers and their own internal processing.
     */
    internal val ilrdService: IlrdService,

    /**
     * Same telemetry tracker used across the SDK.
     */
    private val eventTracker: EventTelemetryTracker,

    /**
     * Auction results from Mediation. We use it to enrich adRevenue with auction data if has any.
     */
    auctionResultTracker: SharedFlow<AuctionResult>,

    /**
     * Receives revenue data reported by the publisher.
     */
    private val publisherReportedIlrd: PublisherReportedIlrd,

    /**
     * Orchestrator selections, so a mediation platform's revenue event maps back to its attempt.
     */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,

    /**
     * AppLovin Auction placements.
     */
    private val appLovinAuctionPlacements: Set<AppLovinAuctionPlacement> = setOf(),

    /**
     * Context in which we run internal processing.
     */
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),

    /**
     * To provide current time.
     */
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    // Ad Type to latest auction result map (per format no-fill suppression)
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    // Ad Type to latest Post Bid fill map (per-format, parallel to noFillAuctions)
    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    private val cloudXImpressionListener = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            this@IlrdTracker.onCloudXImpression(cloudXAd)
        }
    }

    init {
        scope.launch {
            // Start collecting ILRD events
            val ilrdCollectionJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectIlrdEvents()
            }
            // Start ILRD service
            when (val r = ilrdService.subscribe()) {
                is CXResult.Success -> Unit
                is CXResult.Failure -> {
                    // Deinit, we do not need ILRD collection if service cannot start.
                    ilrdCollectionJob.cancel()
                    logger.w("ILRD subscribe failed: ${r.error.formattedMessage}")
                }
            }
        }
        // Listen to auction results
        auctionResultTracker
            .onEach { handleAuctionResult(it) }
            .launchIn(scope)
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    internal fun onAuctionResult(result: AuctionResult) {
        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            // Overwrites any earlier no-fill for this format, so only the latest one is attached
            // to the next revenue event.
            noFillAuctions[result.adType] = result
            return
        }
        // Successful bid clears stale no-fill attribution for this format.
        noFillAuctions.remove(result.adType)
        // Only post-bid fills that carry a non-blank payload are cached; any other fill just
        // clears the no-fill entry.
        if (result.postBid && result.auctionPayload.isNotBlank()) {
            cachePostBidFill(result)
        }
    }

    // Keeps latest Post Bid fill per format.
    private fun cachePostBidFill(result: AuctionResult) {
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload,
            storedAtMs = timeProvider.currentTime(),
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    @VisibleForTesting
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        // Formats with no AdType mapping cannot match a cached fill and are ignored.
        val adType = cloudXAd.adFormat.toAdTypeOrNull() ?: return
        val cached = postBidFills[adType] ?: return
        // A fill is invalidated only by an impression from the same CloudX ad unit; impressions
        // from other units of the same format leave it cached.
        if (cached.cloudXAdUnitId == cloudXAd.adUnitId) {
            // Two-argument remove drops the entry only if it is still this same fill; a newer fill
            // cached for the format meanwhile is kept.
            if (postBidFills.remove(adType, cached)) {
                logger.d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
            }
        }
    }

    /**
     * Must be called on shutdown to stop collecting ILRD events and cancel processing.
     */
    fun stop() {
        ilrdService.unsubscribe()
        // Cancels only the children; the scope itself stays active.
        scope.coroutineContext.cancelChildren()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // noFillAuctions is not cleared here and stays as it was.
        postBidFills.clear()
    }

    /**
     * Stops this tracker and hands its cached auction state to the tracker that replaces it.
     */
    fun handOff(): IlrdCarryState {
        val state = IlrdCarryState(ConcurrentHashMap(noFillAuctions), ConcurrentHashMap(postBidFills))
        stop()
        return state
    }

    /**
     * Takes over the cached auction state of the tracker this one replaces; entries already
     * cached here are kept.
     */
    fun adopt(state: IlrdCarryState) {
        state.noFillAuctions.forEach { (adType, result) -> noFillAuctions.putIfAbsent(adType, result) }
        state.postBidFills.forEach { (adType, fill) -> postBidFills.putIfAbsent(adType, fill) }
    }

    /**
     * Plugin bridges reportRevenueData() through this method.
     * Dispatches CloudXRevenueData into the revenue listener.
     */
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // Revenue data with a blank platform name is rejected before it reaches the
        // publisher-reported provider.
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }
        return publisherReportedIlrd.report(data)
    }

    /**
     * Forwards ILRD event to the ad_revenue event service. The collector pushes events here as its internal work done.
     */
    internal fun sendEvent(providerEvent: IlrdProviderEvent) = scope.launch {
        // An event for an ad the orchestrator picked from a mediation platform belongs to that
        // attempt's auction, so no cached CloudX auction data is attached to it.
        val orchestratorAttempt = orchestratorImpressionRegistry?.pop(
            platform = providerEvent.platform,
            mediatorAdUnitId = providerEvent.adUnitId,
            fingerprint = MediatorAdFingerprint(providerEvent.creativeId, providerEvent.networkPlacement),
        )
        val auctionOwnedByAppLovin = orchestratorAttempt != null || isAppLovinAuctionEvent(providerEvent)
        // AppLovin-owned auctions take no cached CloudX auction data, and their cached fills and
        // no-fill results stay in place for later events.
        val postBidFill = if (auctionOwnedByAppLovin) null else popPostBidFill(providerEvent)
        // A matched post-bid fill takes priority; the no-fill result is consumed only when no fill
        // matched, so one event never pops both.
        val latestAuctionResultByAdFormat = if (!auctionOwnedByAppLovin && postBidFill == null) {
            popAuctionResult(providerEvent.adFormat)
        } else {
            null
        }
        val auctionPayload = postBidFill?.auctionPayload ?: latestAuctionResultByAdFormat?.auctionPayload
        val auctionId = postBidFill?.auctionId ?: latestAuctionResultByAdFormat?.auctionId
            ?: orchestratorAttempt?.auctionId
        logger.d("adRevenue event: $providerEvent (auction=$auctionId)")
        eventTracker.trackAdRevenue(providerEvent.toAdRevenueJson(), auctionPayload)
    }

    /** If whole auction was done over mediation, then all available providers are already reported the event. */
    private fun isAppLovinAuctionEvent(event: IlrdProviderEvent): Boolean {
        if (event.platform != "AppLovin") return false
        val adFormat = event.adFormat ?: return false
        // Whitespace-only or missing ad unit ids never match a placement.
        val adUnitId = event.adUnitId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return appLovinAuctionPlacements.contains(
            AppLovinAuctionPlacement(adFormat, adUnitId)
        )
    }

    // Pops fill for the event's ad type if it is still fresh.
    private fun popPostBidFill(event: IlrdProviderEvent): PostBidFill? {
        val adFormat = event.adFormat ?: return null

        val cached = postBidFills[adFormat] ?: return null

        // Worked example: stored at 1_000_000 ms and checked at 1_400_000 ms gives an age of
        // 400_000 ms, past the 300_000 ms window, so the fill is dropped.
        val ageMs = timeProvider.currentTime() - cached.storedAtMs
        if (ageMs > POST_BID_TTL_MS) {
            postBidFills.remove(adFormat, cached)
            logger.d("Post Bid: no match (expired)")
            return null
        }

        // Conditional remove makes each cached fill attach to at most one revenue event; if
        // another event or an impression already took or replaced it, this event gets no post-bid
        // data.
        if (!postBidFills.remove(adFormat, cached)) {
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }

        logger.d("Post Bid: matched impression (auction attached, revenue=${event.revenue})")
        return cached
    }

    // Pop: latest auction result per ad format. (keeping per-format state for invalidation)
    private fun popAuctionResult(adFormat: AdType?): AuctionResult? {
        adFormat ?: return null
        // remove() both reads and clears, so a no-fill result is attached to at most one revenue
        // event.
        return noFillAuctions.remove(adFormat)
    }

    /**
     * Optional fields are written only when non-null, so absent values are left out of the JSON
     * instead of being sent as null.
     */
    private fun IlrdProviderEvent.toAdRevenueJson(): JSONObject = JSONObject().apply {
        put("platform", platform)
        revenue?.let { put("revenue", it) }
        currencyCode?.let { put("currencyCode", it) }
        precision?.let { put("precision", it) }
        countryCode?.let { put("countryCode", it) }
        networkName?.let { put("networkName", it) }
        adUnitId?.let { put("adUnitId", it) }
        thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
        rawAdFormat?.let { put("adFormat", it) }
        creativeId?.let { put("creativeId", it) }
        networkPlacement?.let { put("networkPlacement", it) }
        userSegment?.let { put("userSegment", it) }
    }

    /**
     * @property cloudXAdUnitId The adUnitId of the fill auction, used to verify impression matches.
     */
    internal data class PostBidFill(
        /** Auction ID. */
        val auctionId: String,
        /** Used for matching cached bid with impression. */
        val cloudXAdUnitId: String,
        /** Auction payload sent along with ad revenue. */
        val auctionPayload: String,
        val storedAtMs: Long,
    )

    companion object {
        private const val TAG = "IlrdTracker"

        // Post-bid auction fill freshness window for stitching (5 min).
        private const val POST_BID_TTL_MS = 300_000L
    }
}
