package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

// Resolves and initializes the configured mediators, returning their factories.
internal suspend fun InitializationService.mediatorJob(
    appContext: Context,
    appLovinConfig: AppLovinInitializationConfig,
    mediatorReadiness: MediatorReadinessRegistry,
    testModeEnabled: Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
): MediatorFactories = mediatorInitializerService.resolveAndInitialize(
    appContext = appContext,
    mediatorConfigProviders = appLovinConfig.mediators,
    mediatorReadiness = mediatorReadiness,
    testModeEnabled = testModeEnabled,
    metricsTelemetryTracker = metricsTelemetryTracker,
    eventTelemetryTracker = eventTelemetryTracker,
)
