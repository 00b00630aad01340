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

private suspend fun AdapterInitializerService.initializeAdapterAndReport(
    initializer: CloudXAdapterInitializer,
    context: Context,
    bidderCfg: Map.Entry<AdNetwork, Config.Bidder>,
    testMode: Boolean,
    adNetwork: AdNetwork,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    start: TimeSource.Monotonic.ValueTimeMark,
    gateReleased: CompletableDeferred<Unit>,
    readiness: AdapterReadinessRegistry
) {
    val result = awaitAdapterInit(
        initializer,
        context,
        bidderCfg.value.initData,
        testMode,
        adNetwork
    )

    // Readiness is recorded before logging and telemetry so other callers see the outcome as soon
    // as init returns.
    when (result) {
        is CXResult.Success -> readiness.markReady(adNetwork)
        is CXResult.Failure -> readiness.markFailed(adNetwork)
    }

    // The error cause is logged with its throwable so the stack trace survives.
    result.failureOrNull()?.let { cause ->
        logger.e(
            "Failed to initialize adapter for $adNetwork: ${cause.formattedMessage}",
            cause.cause
        )
    }

    // Duration runs from start, so it covers time spent before this call, not only the adapter's
    // own init.
    trackAdapterInit(
        metricsTelemetryTracker = metricsTelemetryTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        adNetwork = adNetwork,
        durationMs = start.elapsedNow().inWholeMilliseconds,
        cause = result.failureOrNull()
    )

    // Release the soft-timeout gate so the soft-deadline watcher stops waiting.
    gateReleased.complete(Unit)
}
