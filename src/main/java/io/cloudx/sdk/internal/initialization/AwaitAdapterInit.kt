package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import kotlin.time.TimeSource

// Await an adapter's init and report the time it took plus whether it failed.
internal suspend fun awaitAdapterInit(
    adapterReadiness: AdapterReadinessRegistry,
    network: AdNetwork,
): AdapterInitOutcome {
    // A monotonic mark keeps the measured duration unaffected by wall-clock changes during the
    // wait.
    val mark = TimeSource.Monotonic.markNow()
    // Suspends until the adapter's init has concluded.
    adapterReadiness.awaitInitConcluded(network)
    // Failure is read only after init has concluded, so it reflects the final state.
    return AdapterInitOutcome(
        initializeTimeMs = mark.elapsedNow().inWholeMilliseconds,
        failed = adapterReadiness.isFailed(network),
    )
}
