/*
 * Resolves and initializes every configured mediator concurrently, one async child per mediator
 * inside a single coroutineScope. Each child builds a ResolveAndInitializeRunner that shares the
 * same factories, readiness registry, test flag and telemetry trackers, and then invokes it.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun MediatorInitializerService.resolveAndInitializeMediators(
    configuredMediators: List<Config.Mediator>,
    context: Context,
    factories: MediatorFactories,
    registry: MediatorReadinessRegistry,
    testMode: Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
) = coroutineScope {
    // awaitAll returns results in configuration order. Because coroutineScope is structured, a
    // failure in one child cancels its siblings and is rethrown to the caller.
    configuredMediators.map { configuredMediator ->
        async {
            ResolveAndInitializeRunner(
                service = this@resolveAndInitializeMediators,
                context = context,
                config = configuredMediator,
                factories = factories,
                readiness = registry,
                testMode = testMode,
                metricsTelemetryTracker = metricsTelemetryTracker,
                eventTelemetryTracker = eventTelemetryTracker,
            )()
        }
    }.awaitAll()
}
