package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.isNonRetryableClientError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Generic event tracker for sending analytics events to CloudX backend.
 *
 * **Usage:**
 * ```
 * eventTracker.trackImpression(auctionId, bidId)
 * eventTracker.trackClick(auctionId, bidId, clickCount)
 * eventTracker.trackError(errorMessage, errorDetails)
 * eventTracker.trackSdkInit()
 * ```
 *
 * **Single-event delivery:**
 * - Fire-and-forget: launches a coroutine to persist + send via API.
 * - If non-retryable failure: log + discard.
 * - Otherwise: log + append to CXPendingEventStore for bulk retry on next session.
 *
 * **Bulk retry:**
 * - Reads and clears all stored events from CXPendingEventStore.
 * - Sends them in a single bulk request.
 * - On retryable failure the events are appended to the store again.
 *
 * @param accountId Account ID from SDK configuration
 * @param trackingFieldResolver Builds tracking payloads for auction events
 * @param payloadBuilder Builds lifecycle event payloads (init, error, etc.)
 * @param eventTrackerApi HTTP client for sending single events
 * @param eventTrackerBulkApi HTTP client for sending bulk events
 * @param scope Coroutine scope for async operations (defaults to IO scope)
 * @param pendingEventStore Store for pending events awaiting retry
 *
 * @see TrackingFieldResolver
 * @see PayloadBuilder
 * @see EventTrackerApi
 * @see EventTrackerBulkApi
 * @see CXPendingEventStore
 */
internal class EventTracker(
    private val accountId: String,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerApi: EventTrackerApi,
    private val eventTrackerBulkApi: EventTrackerBulkApi,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTracker"),
    private val pendingEventStore: CXPendingEventStore<EventAM>,
) {
    private val logger = CXLogger.forComponent("EventTracker")

    // ========== Bulk retry (drains the store) ==========

    /**
     * Sends previously stored events in a single bulk request.
     *
     * Reads all persisted events from the store, clearing it, and sends them
     * from a launched coroutine. On retryable failure the events are
     * re-appended for the next session.
     */
    fun retryPendingEvents() {
        scope.launch {
            // The store is emptied before the send, so the events exist only in this list while
            // the request is in flight; sendBulkEvents puts them back on a retryable failure, and
            // they are lost if the process dies before that.
            val events = pendingEventStore.readAllAndClear()
            // Nothing stored means no bulk request is made.
            if (events.isEmpty()) return@launch

            logger.d("Sending ${events.size} queued events from previous session")
            sendBulkEvents(events)
        }
    }

    // ========== Lifecycle Events (fire-and-forget via launch) ==========

    fun trackSdkInit() {
        val eventId = randomUUID()
        val payload = payloadBuilder.buildSdkInitPayload(eventId)
        // Payload building and encryption run on the caller's thread; only the network send and
        // store append move into the scope.
        val (encrypted, campaignId) = encryptPayload(payload)
        trackEventAsync(encrypted, campaignId, EventType.SDK_INIT)
    }

    fun trackError(errorMessage: String, errorDetails: String) {
        val eventId = randomUUID()
        val payload = payloadBuilder.buildErrorPayload(eventId, errorMessage, errorDetails)
        val (encrypted, campaignId) = encryptPayload(payload)
        trackEventAsync(encrypted, campaignId, EventType.SDK_ERROR)
    }

    // ========== Auction Lifecycle Events (fire-and-forget via launch) ==========

    fun trackBidRequest(auctionId: String) {
        val payload = trackingFieldResolver.buildPayload(auctionId)
        val (encrypted, campaignId) = encryptPayload(payload)
        trackEventAsync(encrypted, campaignId, EventType.BID_REQUEST)
    }

    fun trackImpression(auctionId: String, bidId: String) {
        val payload = trackingFieldResolver.buildPayload(auctionId, bidId)
        val (encrypted, campaignId) = encryptPayload(payload)
        trackEventAsync(encrypted, campaignId, EventType.IMPRESSION)
    }

    fun trackClick(auctionId: String, bidId: String, clickCount: Int) {
        val payload = trackingFieldResolver.buildPayload(auctionId, bidId)
            .replace(auctionId, "$auctionId-$clickCount")
        val (encrypted, campaignId) = encryptPayload(payload)
        trackEventAsync(encrypted, campaignId, EventType.CLICK)
    }


    // ========== Shared Encryption ==========

    private fun encryptPayload(payload: String): Pair<String, String> {
        // Secret and campaign ID both derive from accountId alone, so every event from this
        // tracker uses the same key and campaign ID.
        val secret = XorEncryption.generateXorSecret(accountId)
        val campaignId = XorEncryption.generateCampaignIdBase64(accountId)
        val encrypted = XorEncryption.encrypt(payload, secret)
        return encrypted to campaignId
    }

    // ========== Fire-and-Forget Delivery ==========

    /**
     * Fires a single event via API call from a detached coroutine. The
     * caller does not await any result.
     *
     * - Success: nothing
     * - Non-retryable failure: logged and discarded
     * - Retryable failure: logged and appended to the pending store for
     *   bulk retry on next session
     */
    fun trackEventAsync(encryptedPayload: String, campaignId: String, eventType: EventType) {
        // Failures are handled inside persistAndSendEvent and the returned result is ignored here,
        // so callers never see delivery outcome.
        scope.launch {
            persistAndSendEvent(encryptedPayload, campaignId, eventType)
        }
    }

    private suspend fun persistAndSendEvent(
        encrypted: String,
        campaignId: String,
        eventType: EventType,
    ): CXResult<Unit> {
        // Built before the send so the same object can be stored on failure; it is not persisted
        // on success.
        val eventAM = EventAM(
            payload = encrypted,
            campaignId = campaignId,
            eventType = eventType.code,
            pathSegment = eventType.pathSegment,
        )

        val result = eventTrackerApi.send(eventType.pathSegment, encrypted, campaignId, eventType.code)

        when (result) {
            is CXResult.Success -> { /* delivered */ }

            is CXResult.Failure -> {
                // Client errors that the request cannot recover from are discarded rather than
                // stored, so the pending store never refills with events that would fail on every
                // retry.
                if (result.error.code.isNonRetryableClientError()) {
                    logger.w("$eventType delivery failed with client error, discarding")
                } else {
                    logger.e("$eventType delivery failed, will retry next session")
                    // The stored event keeps the already encrypted payload, the campaign ID and
                    // the path segment, so the bulk retry can resend it without the account
                    // secret.
                    pendingEventStore.append(eventAM)
                }
            }
        }

        // Returned for callers that await delivery; the launched path discards it.
        return result
    }

    // ========== Bulk Event Delivery ==========

    private suspend fun sendBulkEvents(events: List<EventAM>) {
        val result = eventTrackerBulkApi.send(events)

        when (result) {
            is CXResult.Success -> { /* delivered */ }
            is CXResult.Failure -> {
                // A non-retryable client error drops the whole batch, since resending the same
                // events would fail the same way; any other failure re-appends every event, e.g. 5
                // read, 5 appended back.
                if (result.error.code.isNonRetryableClientError()) return // drop, won't succeed
                // Re-append for next session
                for (event in events) {
                    pendingEventStore.append(event)
                }
            }
        }
    }
}
