/*
 * Runs one adapter's initialization and records its outcome. It awaits the service's init, then
 * marks the network ready or failed in the registry. It logs any failure and sends init telemetry
 * with the elapsed time. Last, it completes the deferred that the soft-deadline watcher selects
 * on.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CompletableDeferred
import kotlin.time.TimeSource

internal suspend fun runAdapterInit(
    application: Context,
    testMode: Boolean,
    network: AdNetwork,
    service: AdapterInitializerService,
    initializer: CloudXAdapterInitializer,
    isInitializedListener: CompletableDeferred<Unit>,
    bidderParams: Config.Bidder,
    eventTelemetryTracker: EventTelemetryTracker,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    timeStart: TimeSource.Monotonic.ValueTimeMark,
    readiness: AdapterReadinessRegistry,
) {
    val adNetwork = network
    val result = service.awaitAdapterInit(
        initializer,
        application,
        bidderParams.initData,
        testMode,
        adNetwork
    )

    // Each result maps to exactly one registry state: Success marks the network ready, and Failure
    // marks it failed.
    when (result) {
        is CXResult.Success -> readiness.markReady(adNetwork)
        is CXResult.Failure -> readiness.markFailed(adNetwork)
    }

    result.failureOrNull()?.let { cause ->
        service.logger.e(
            "Failed to initialize adapter for $adNetwork: ${cause.formattedMessage}",
            cause.cause
        )
    }

    // Duration counts from timeStart, not from this call. For example, a mark taken 50 ms earlier
    // plus a 1200 ms init reports about 1250 ms. The cause is null on success.
    service.trackAdapterInit(
        metricsTelemetryTracker = metricsTelemetryTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        adNetwork = adNetwork,
        durationMs = timeStart.elapsedNow().inWholeMilliseconds,
        cause = result.failureOrNull()
    )

    // Release the soft-timeout gate so the soft-deadline watcher stops waiting.
    isInitializedListener.complete(Unit)
}
