/*
 * Builds JSON telemetry events and posts them asynchronously to per-event endpoint URLs. Each
 * public track method passes a field-filling block to postAuctionEvent, which checks the
 * per-auction dedup set when the event type is configured as once-per-auction, or straight to
 * postAsync. postAsync reads the trusted timestamp on the caller's thread, then in the coroutine
 * adds the header, the sdk block and the config payload, runs the block, and hands the body to
 * sendAndPersistOnFailure. A failed post not classed as a non-retryable client error is appended
 * to the pending store, and retryPendingEvents later drains and resends it. The sentAuctionEvents
 * monitor guards both the dedup set and the buffered bid outcomes, so setBidOutcomes must run
 * before trackImpression for an auction's outcomes to be included.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// All tracking methods are async (fire-and-forget, no-op if endpoint is null).
// Failed posts persist to CXPendingEventStore; retryPendingEvents() resends the backlog.
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    configPayload: String,
    endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    // Replaced on config apply (TelemetryRewire); events already launched keep the values they read.
    @Volatile
    private var configPayload: String = configPayload

    /**
     * Track methods read this when called, not in the coroutine, so a call made before
     * updateEndpoints still posts to the old URL; persisted events keep whatever URL they were
     * stored with.
     */
    @Volatile
    private var endpoints: EventTelemetryEndpoints = endpoints

    /**
     * Read only by postAuctionEvent; changing it leaves keys already recorded in sentAuctionEvents
     * in place.
     */
    @Volatile
    private var oncePerAuctionEvents: Set<String> = oncePerAuctionEvents

    /**
     * configPayload is read when the launched coroutine builds the body, not when the track method
     * is called.
     */
    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateEndpoints(endpoints: EventTelemetryEndpoints) {
        this.endpoints = endpoints
    }

    /** Only the once-per-auction set is live; retry settings stay as the API was built with. */
    fun updateEventsConfig(config: TelemetryEventsConfig) {
        // Recorded keys are kept, so if an event type is removed and later re-added, auctions that
        // already sent it stay suppressed until clearAuctionDedup.
        this.oncePerAuctionEvents = config.oncePerAuctionEvents
    }

    /**
     * Also serves as the lock for auctionBidOutcomes. Entries accumulate per auction until
     * clearAuctionDedup removes them.
     */
    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()
    /**
     * Top-level keys the base body or trackIntegrationEvent sets itself; an integration payload
     * may not supply any of them, even when the key is absent from the body (for example
     * configTelemetryPayload when the config payload is empty).
     */
    private val reservedIntegrationKeys = setOf("header", "sdk", "configTelemetryPayload", "source", "event")

    // Buffered bid outcomes for an auction, keyed by auction ID. Taken by the auction's
    // impression, or dropped when the auction's dedup state is cleared.
    private val auctionBidOutcomes = mutableMapOf<String, List<TelemetryBidOutcome>>()

    /**
     * Data-class equality covers both fields, so the same event type can be sent once for each
     * distinct auction ID.
     */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    /**
     * Both removals happen under one lock, so afterwards every once-per-auction event type can be
     * sent again for this auction ID and no stale outcomes remain.
     */
    fun clearAuctionDedup(auctionId: String) {
        synchronized(sentAuctionEvents) {
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
            auctionBidOutcomes.remove(auctionId)
        }
    }

    /**
     * Buffers the per-bid settlement outcomes for [auctionId]; they ride the next impression the
     * same auction reports.
     */
    fun setBidOutcomes(auctionId: String, outcomes: List<TelemetryBidOutcome>) {
        // A second call for the same auction replaces the earlier list rather than merging with
        // it.
        synchronized(sentAuctionEvents) { auctionBidOutcomes[auctionId] = outcomes.toList() }
    }

    /**
     * Reads all persisted pending telemetry events and retries them by sending to their
     * original endpoint URL. Clears the persisted blob before sending.
     */
    fun retryPendingEvents() {
        // The store is cleared before sending; events that fail again are re-appended by
        // sendAndPersistOnFailure rather than lost.
        scope.launch {
            val pending = pendingEventStore.readAllAndClear()

            if (pending.isEmpty()) {
                return@launch
            }

            logger.d("Retrying ${pending.size} pending telemetry events")

            // Group by endpoint URL, preserving insertion order
            val groups = pending.groupBy { it.endpointUrl }

            for ((endpointUrl, events) in groups) {
                // Stored strings that do not parse are left out of the posted bodies but stay in
                // pendingEvents. Example: three stored events with one malformed gives two bodies
                // posted, and if that post fails all three are appended again.
                val bodyBlocks = events.mapNotNull { runCatching { JSONObject(it.event) }.getOrNull() }
                sendAndPersistOnFailure(
                    endpointUrl = endpointUrl,
                    payloads = bodyBlocks,
                    pendingEvents = events,
                )
            }
        }
    }

    // INIT
    fun trackInit() {
        // The body carries only the header, the sdk block and the config payload.
        postAsync(endpoints.init) { _ -> }
    }

    fun trackBidRequest(
        auction: TelemetryAuctionContext,
        auctionPayload: String = ""
    ) {
        postAuctionEvent(endpoints.bidReq, "bidReq", auction) { json ->
            json.put("auction", auction.toJson())
            // The default empty string means the field is omitted.
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
        }
    }

    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String
    ) {
        postAuctionEvent(endpoints.loadSuccess, "loadSuccess", auction) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
        }
    }

    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(endpoints.loss, "loss", auction) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            // lossReason is always sent; errorCode and errorMessage appear only when an error is
            // given.
            json.put("lossReason", lossReason.code)
            error?.let {
                json.put("errorCode", it.code.code)
                json.put("errorMessage", it.message)
            }
        }
    }

    fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        error: CloudXError? = null
    ) {
        // Goes straight to postAsync, so repeated calls for the same auction are never
        // deduplicated.
        postAsync(endpoints.orchestratorSelection) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            error?.let {
                json.put("errorCode", it.code.code)
                json.put("errorMessage", it.message)
            }
        }
    }

    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        // Consume the buffered per-bid outcomes for this auction.
        val bidOutcomes = synchronized(sentAuctionEvents) { auctionBidOutcomes.remove(auction.auctionId) }
        // The outcomes were removed at call time, before the dedup check, so a suppressed
        // duplicate impression still uses them up.
        postAuctionEvent(endpoints.impression, "impression", auction) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            putClientBidFields(json, creativeId, realizedRevenueUsd, revenuePrecision)
            // When bidOutcomesJson returns null, the bidOutcomes key is omitted entirely.
            bidOutcomesJson(bidOutcomes)?.let { json.put("bidOutcomes", it) }
        }
    }

    // Returns the bidOutcomes array only when it is valid: exactly one bid reporting the served
    // sub-outcome. Otherwise returns null so the field is omitted.
    private fun bidOutcomesJson(outcomes: List<TelemetryBidOutcome>?): JSONArray? {
        if (outcomes == null) return null
        // Entries with an empty bid payload are dropped before counting. Example: SERVED with a
        // payload, another outcome with a payload, and SERVED with an empty payload gives two
        // valid entries, a served count of 1, and a two-element array.
        val valid = outcomes.filter { it.bidPayload.isNotEmpty() }
        val servedCount = valid.count { it.outcome == TelemetryBidOutcome.Outcome.SERVED }
        // Zero SERVED entries, or two or more, suppress the whole array.
        if (servedCount != 1) return null
        return JSONArray().also { array ->
            valid.forEach {
                val entry = JSONObject().put("bidTelemetryPayload", it.bidPayload).put("outcome", it.outcome.wire)
                // The per-bid auction payload is added only when its configPayload is non-null and
                // non-empty.
                if (!it.configPayload.isNullOrEmpty()) entry.put("auctionTelemetryPayload", it.configPayload)
                array.put(entry)
            }
        }
    }

    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
        creativeId: String? = null,
    ) {
        postAuctionEvent(endpoints.click, "click", auction) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            json.put("clickCount", clickCount)
            // Only creativeId is passed, so a "bid" object appears only when it is non-blank.
            putClientBidFields(json, creativeId)
        }
    }

    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
        creativeId: String? = null,
    ) {
        postAuctionEvent(endpoints.reward, "reward", auction) { json ->
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            json.put("rewardAmount", rewardAmount)
            json.put("rewardLabel", rewardLabel)
            // A "bid" object is added only if creativeId is non-blank.
            putClientBidFields(json, creativeId)
        }
    }

    // ERRORS
    fun trackError(
        message: String,
        details: String?,
    ) {
        // Has no auction context, so it is never deduplicated. message is always put, while
        // details is skipped when null or blank.
        postAsync(endpoints.error) { json ->
            json.put("message", message)
            if (!details.isNullOrBlank()) json.put("details", details)
        }
    }

    // AD REVENUE
    fun trackAdRevenue(adRevenue: JSONObject, auctionPayload: String? = null) {
        postAsync(endpoints.adRevenue) { json ->
            json.put("adRevenue", adRevenue)
            // Both null and empty payloads omit the field.
            if (!auctionPayload.isNullOrEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
        }
    }

    /**
     * Integration event (any mediation platform). Posts [source], [event], and the
     * adapter-supplied payload merged at the top level. Reserved and already present keys
     * are dropped. No per-auction dedup.
     */
    fun trackIntegrationEvent(source: String, event: String, payloadJson: String) {
        // Every source posts to endpoints.gamAuctionResult, whatever mediation platform it names.
        postAsync(endpoints.gamAuctionResult) { json ->
            json.put("source", source)
            json.put("event", event)
            // return@postAsync leaves only the block, so a payload that is not a JSON object still
            // posts an event carrying just source and event.
            val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return@postAsync
            payload.keys().forEach { key ->
                if (key in reservedIntegrationKeys || json.has(key)) {
                    logger.w("Dropping reserved key '$key' from integration payload")
                    return@forEach
                }
                json.put(key, payload.get(key))
            }
        }
    }

    private fun postAuctionEvent(
        endpointUrl: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: (JSONObject) -> Unit,
    ) {
        // This check runs synchronously on the caller's thread before anything is launched.
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            // Set.add returns false if the key is already present; because it runs under the lock,
            // only one of two concurrent calls for the same auction and type goes on. The key
            // stays recorded even if the URL is null or the post later fails.
            val first = synchronized(sentAuctionEvents) { sentAuctionEvents.add(key) }
            if (!first) {
                logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                return
            }
        }
        postAsync(endpointUrl, block)
    }

    private fun postAsync(
        endpointUrl: String?,
        block: (JSONObject) -> Unit,
    ) {
        // A null URL returns before the clock is read or anything is launched, so nothing is sent
        // or persisted.
        endpointUrl ?: return
        // Stamp `clientTrustedTimestamp` from the injected TrustedClock before launching,
        // so the value is captured at the time the caller invoked postAsync().
        val clientTrustedTs = trustedClock.now()
        scope.launch {
            // Body order: header, sdk, optional config payload, then the caller's fields.
            val perEvent = JSONObject()
            val header = newTelemetryHeader(
                clientTrustedTimestamp = clientTrustedTs,
            )
            perEvent.put("header", header)
            // A fresh sdk block is created for every event, inside the coroutine.
            perEvent.put("sdk", sdkBlockProvider.create().toJson())
            if (configPayload.isNotEmpty()) {
                perEvent.put("configTelemetryPayload", configPayload)
            }
            block(perEvent)
            sendAndPersistOnFailure(
                endpointUrl = endpointUrl,
                payloads = listOf(perEvent),
                pendingEvents = listOf(PendingTelemetryEvent(endpointUrl, perEvent.toString())),
            )
        }
    }

    private fun putClientBidFields(
        json: JSONObject,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        val bid = JSONObject()
        if (!creativeId.isNullOrBlank()) bid.put("creativeId", creativeId)
        if (realizedRevenueUsd != null) bid.put("realizedRevenueUsd", realizedRevenueUsd)
        if (!revenuePrecision.isNullOrBlank()) bid.put("revenuePrecision", revenuePrecision)
        // Example: a blank creativeId with no revenue values leaves "bid" out of the body.
        if (bid.length() > 0) json.put("bid", bid)
    }

    private suspend fun sendAndPersistOnFailure(
        endpointUrl: String,
        payloads: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        // A single post carries every payload; retryPendingEvents relies on this to batch all
        // events for one URL.
        when (val result = api.post(endpointUrl, payloads)) {
            is CXResult.Success -> Unit
            is CXResult.Failure -> {
                // Non-retryable client errors drop the events; every other failure persists them.
                if (result.error.code.isNonRetryableClientError) {
                    logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
                    return
                }
                logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
                // Events are appended one by one in their original order, which
                // retryPendingEvents' groupBy keeps.
                pendingEvents.forEach { pendingEventStore.append(it) }
            }
        }
    }
}
