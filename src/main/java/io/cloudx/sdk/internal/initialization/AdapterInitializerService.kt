package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Resolves adapter factories for the configured bidders and initializes the matching adapters.
 *
 * Adapter initializers are triggered in parallel per network and dispatched to the thread their
 * [io.cloudx.sdk.adapter.CloudXAdapterInitializer.initThreadRequirement] declares. SDK init waits on
 * each gating adapter for at most its soft timeout; slower inits keep running in [backgroundScope].
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    internal val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    internal val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    internal val logger: CloudXLogger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves bundled adapter factories for the configured networks before initializing them.
     *
     * The resolved adapters are initialized in parallel; this suspend function returns once
     * every gating adapter has reported or passed its soft deadline.
     *
     * @param appContext Android context used by adapter initializers.
     * @param adapterConfigProviders Configured bidders whose adapters should be initialized.
     * @param metricsTelemetryTracker Telemetry tracker for adapter metrics.
     * @param eventTelemetryTracker Telemetry tracker for adapter error events.
     * @param adapterReadiness Registry that records the initialization state of each adapter.
     * @param testModeEnabled Whether adapters should initialize in test mode.
     * @param onFactoriesCreated Called once the adapter factories have been resolved.
     * @param onAdapterInitTriggered Called for each network whose initialization is started.
     * @return Resolved adapter factories, or the failure of the factory resolution.
     */
    suspend fun resolveAndInitialize(
        appContext: Context,
        adapterConfigProviders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adapterReadiness: AdapterReadinessRegistry,
        testModeEnabled: Boolean,
        onFactoriesCreated: ((AdapterFactories) -> Unit)? = null,
        onAdapterInitTriggered: ((AdNetwork) -> Unit)? = null,
    ): CXResult<AdapterFactories> {
        val bidders = adapterConfigProviders
        val factoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                networks = bidders.keys,
                tracker = metricsTelemetryTracker,
            )
        }
        // On resolution failure nothing is initialized, and neither callback nor the aggregate
        // metric fires.
        if (factoriesResult is CXResult.Failure) {
            return factoriesResult
        }
        val factories = factoriesResult.requireSuccess()

        // This runs before any readiness entry is marked started.
        onFactoriesCreated?.invoke(factories)

        // This counts only initializers whose network is also a configured bidder, matching the
        // set that initializeAdaptersCoroutine actually launches. Example: three initializers and
        // two bidders, one of them without an initializer, gives 1.
        val adapterCount = factories.initializers.count { bidders.containsKey(it.key) }
        // The mark is taken after factory resolution, so the total duration covers the adapter
        // inits alone.
        val timeMark = TimeSource.Monotonic.markNow()

        // Networks without a configured token strategy fall back to AFTER_INIT.
        val strategyFor: (AdNetwork) -> TokenStrategy = { network ->
            bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")
        coroutineScope {
            initializeAdaptersCoroutine(
                bidders = bidders,
                readiness = adapterReadiness,
                service = this@AdapterInitializerService,
                adapterInitializers = factories.initializers,
                onInitTriggered = onAdapterInitTriggered,
                strategyFor = strategyFor,
                application = appContext,
                testMode = testModeEnabled,
                metrics = metricsTelemetryTracker,
                events = eventTelemetryTracker,
            )
        }

        // Reached once every gating adapter has reported or passed its soft deadline.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                duration = timeMark.elapsedNow().inWholeMilliseconds,
                adapterCount = adapterCount,
            )
        )

        return factories.toSuccess()
    }

    internal suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        // Suspends until the adapter reports the outcome through its init listener.
        val initBlock: suspend () -> CXResult<Unit> = {
            logger.i("Initializing adapter: ${adNetwork.networkName}")
            awaitAdapterInitBlock(context, serverExtras, testMode, adNetwork, initializer)
        }
        val initThreadRequirement = initializer.initThreadRequirement

        return when {
            // A MAIN requirement moves the whole suspension, including the initialize call, onto
            // the main dispatcher.
            initThreadRequirement == CloudXAdapterThreadRequirement.MAIN -> withMainContext {
                initBlock()
            }
            initThreadRequirement == CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext {
                initBlock()
            }
            // Any other requirement value runs on the caller's current context.
            else -> initBlock()
        }
    }

    internal fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        cause: CloudXError?,
    ) {
        // Metadata may be absent; each version field is then sent as null rather than skipped.
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adNetwork = adNetwork.networkName,
                duration = durationMs,
                error = cause?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            )
        )

        // The error event is sent in addition to the metric; successful inits produce only the
        // metric.
        if (cause != null) {
            eventTelemetryTracker.trackError(
                message = "Adapter initialization failed: ${adNetwork.networkName} - ${cause.formattedMessage}",
                details = cause.cause?.stackTraceToString(),
            )
        }
    }
}
