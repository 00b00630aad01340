package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File

/** An event tracker with every endpoint unset, so it sends nothing. */
internal fun silentEventTelemetryTracker(context: Context): EventTelemetryTracker = EventTelemetryTracker(
    sdkBlockProvider = SDKBlockProvider(context),
    configPayload = "",
    endpoints = EventTelemetryEndpoints(
        init = null, bidReq = null, loadSuccess = null, loss = null, orchestratorSelection = null,
        impression = null, click = null, reward = null, error = null, adRevenue = null,
        gamAuctionResult = null,
    ),
    api = EventTelemetryApi(context, "test-app-key"),
    pendingEventStore = CXPendingEventStore<PendingTelemetryEvent>(
        File.createTempFile("pending-events", ".jsonl"),
        { it.toJsonLine() },
        { null },
    ),
    trustedClock = TrustedClock(),
)

/** No override: requests go to the network. */
internal object NoBidResponseOverride : BidResponseOverrideLoader {
    override suspend fun loadBidResponseOverride(): CXResult<String>? = null
}
