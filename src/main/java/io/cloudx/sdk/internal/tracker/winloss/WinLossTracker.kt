package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Tracks auction win/loss events.
 *
 * Two send modes are supported:
 * - [sendPendingEvents] — drain previously persisted events; discard on permanent
 *   client errors, re-store on transient failures.
 * - [sendEvent] — build a fresh payload from a bid lifecycle event and send it;
 *   store on retryable failure for later retry.
 */
internal class WinLossTracker(
    private val scope: CoroutineScope,
    private val winLossFieldResolver: WinLossFieldResolver,
    private val pendingEventStore: CXPendingEventStore<String>,
    private val winLossTrackerApi: WinLossTrackerApi,
) {
    private val logger = CXLogger.forComponent("WinLossTracker")

    /**
     * Send all locally persisted pending win/loss events.
     * Permanent client errors discard the event; transient failures store it again for the next retry.
     */
    fun sendPendingEvents() {
        scope.launch {
            // The store is cleared before any send, so each failed event is appended again by
            // trackWinLoss rather than kept; a crash mid-loop loses the events not yet
            // re-appended.
            val events = pendingEventStore.readAllAndClear()
            if (events.isEmpty()) return@launch

            logger.d("Processing ${events.size} pending win/loss events")

            // Events are sent one after another in stored order; a retryable failure re-appends
            // the payload, so it waits for the next call rather than being retried in this loop.
            for (json in events) {
                trackWinLoss(json)
            }
        }
    }

    /**
     * Build a win/loss payload from the given auction parameters and bid and send it.
     * On a retryable failure, the payload is persisted for later retry via [sendPendingEvents].
     */
    fun sendEvent(
        auctionId: String,
        bid: Bid,
        event: BidLifecycleEvent,
        lossReason: LossReason,
        error: CloudXError? = null
    ) {
        scope.launch {
            val payloadMap = winLossFieldResolver.buildWinLossPayload(
                auctionId = auctionId,
                bid = bid,
                lossReason = lossReason,
                event = event,
                error = error
            )

            // Null values in the payload map are left out of the JSON by JSONObject, so absent
            // fields are omitted rather than sent as null.
            val payloadJson = JSONObject(payloadMap).toString()
            trackWinLoss(payloadJson)
        }
    }

    /**
     * Success needs no action; the outcome is never reported to the caller.
     */
    private suspend fun trackWinLoss(payloadJson: String) {
        when (val result = winLossTrackerApi.send(payloadJson)) {
            is CXResult.Failure -> {
                // Only codes flagged non-retryable are dropped; every other failure, including
                // 429, server errors, timeouts and internal errors, is persisted again.
                if (result.error.code.isNonRetryableClientError) {
                    logger.w("Discarding win/loss event due to client error: ${result.error.message}")
                } else {
                    pendingEventStore.append(payloadJson)
                }
            }

            is CXResult.Success -> Unit
        }
    }

    internal companion object {
        fun create(
            context: Context,
            appKey: String,
            endpointUrl: String,
            payloadMap: Map<String, String?>,
            trackingFieldResolver: TrackingFieldResolver,
            pendingEventStore: CXPendingEventStore<String>,
        ): WinLossTracker {
            // Each tracker gets its own IO scope, so sends run off the calling thread and
            // sendEvent returns at once.
            return WinLossTracker(
                scope = ThreadUtils.createIOScope("WinLossTracker"),
                winLossFieldResolver = WinLossFieldResolver(
                    payloadMap = payloadMap,
                    trackingFieldResolver = trackingFieldResolver,
                ),
                pendingEventStore = pendingEventStore,
                winLossTrackerApi = WinLossTrackerApi(
                    context = context,
                    appKey = appKey,
                    endpointUrl = endpointUrl,
                ),
            )
        }
    }
}
