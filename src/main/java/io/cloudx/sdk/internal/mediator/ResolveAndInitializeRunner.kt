/*
 * Looks up the initializer for the configured mediator name. It passes that initializer to the
 * service's initializeModule, together with the context, config, readiness registry, test mode and
 * both telemetry trackers. invoke returns nothing, so the outcome of initialization is handled
 * entirely inside that service call.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

internal class ResolveAndInitializeRunner(
    private val service: MediatorInitializerService,
    private val context: Context,
    private val config: Config.Mediator,
    private val factories: MediatorFactories,
    private val readiness: MediatorReadinessRegistry,
    private val testMode: Boolean,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val eventTelemetryTracker: EventTelemetryTracker
) {
    suspend operator fun invoke() {
        // The lookup is keyed by mediatorName, and the result is passed to initializeModule
        // without any check here.
        val initializer =
            factories.initializers[config.mediatorName]
        service.initializeModule(
            context = context,
            config = config,
            initializer = initializer,
            readiness = readiness,
            testMode = testMode,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker
        )
    }
}
