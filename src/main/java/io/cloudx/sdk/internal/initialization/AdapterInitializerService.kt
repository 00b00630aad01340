package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves adapter factories for the configured bidders and initializes the matching adapters.
 *
 * Adapter initializers are triggered in parallel per network and dispatched to the thread their
 * [io.cloudx.sdk.adapter.CloudXAdapterInitializer.initThreadRequirement] declares.
 */
public class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves bundled adapter factories for the configured networks before initializing them.
     *
     * The resolved adapters are initialized in parallel; this suspend function returns
     * after all triggered adapter initializations settle.
     *
     * @param context Android context used by adapter initializers.
     * @param bidders Configured bidders whose adapters should be initialized.
     * @param metricsTelemetryTracker Telemetry tracker for adapter metrics.
     * @param eventTelemetryTracker Telemetry tracker for adapter error events.
     * @param readiness Registry that records the initialization state of each adapter.
     * @param testMode Whether adapters should initialize in test mode.
     * @param onFactoriesResolved Called once the adapter factories have been resolved.
     * @param onInitTriggered Called for each network whose initialization is started.
     * @return Resolved adapter factories, or the failure of the factory resolution.
     */
    public suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        onInitTriggered: ((AdNetwork) -> Unit)? = null,
    ): CXResult<AdapterFactories> {
        val factoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                networks = bidders.keys,
                metricsTelemetryTracker = metricsTelemetryTracker,
            )
        }
        // On resolution failure nothing is initialized, and neither callback nor the aggregate
        // metric fires.
        if (factoriesResult is CXResult.Failure) {
            return factoriesResult
        }
        val factories = factoriesResult.requireSuccess()

        // This runs before any readiness entry is marked pending.
        onFactoriesResolved?.invoke(factories)

        // This counts only initializers whose network is also a configured bidder, matching the
        // set that initializeAdapters actually launches. Example: three initializers and two
        // bidders, one of them without an initializer, gives 1.
        val adapterCount = factories.initializers.count { bidders.containsKey(it.key) }
        // The mark is taken after factory resolution, so the total duration covers the adapter
        // inits alone.
        val timeMark = TimeSource.Monotonic.markNow()

        initializeAdapters(
            context = context,
            bidders = bidders,
            factories = factories,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            testMode = testMode,
            onInitTriggered = onInitTriggered,
        )

        // This is reached only after every launched init has settled, because initializeAdapters
        // waits for all of its children.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                durationMs = timeMark.elapsedNow().inWholeMilliseconds,
                adapterCount = adapterCount,
            )
        )

        return factories.toSuccess()
    }

    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        factories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?,
    ) {
        val adapterInitializers = factories.initializers
        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // Networks without a configured token strategy fall back to AFTER_INIT.
        val strategyFor: (AdNetwork) -> TokenStrategy = { network ->
            bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        coroutineScope {
            for ((network, bidder) in bidders) {
                // Networks that have a bidder but no bundled initializer are skipped entirely:
                // they are never marked pending, never reported to onInitTriggered, and get no
                // telemetry.
                val initializer = adapterInitializers[network] ?: continue

                // Pending is recorded before the coroutine starts, so readiness never sees a
                // network go to completed without first being pending.
                readiness.markPending(network, strategyFor(network))
                onInitTriggered?.invoke(network)

                // Each launch runs inside the surrounding coroutineScope, so initializeAdapters
                // returns only after every launched init has resumed, and a failure thrown by one
                // child cancels its siblings.
                launch {
                    val initStart = TimeSource.Monotonic.markNow()
                    val result = awaitAdapterInit(
                        initializer = initializer,
                        context = context,
                        serverExtras = bidder.initData,
                        testMode = testMode,
                        adNetwork = network,
                    )
                    // A Failure carries the adapter's error; any other result counts as success,
                    // so error stays null.
                    val error = (result as? CXResult.Failure)?.error
                    trackAdapterInit(
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                        adNetwork = network,
                        durationMs = initStart.elapsedNow().inWholeMilliseconds,
                        error = error,
                    )
                    // Completion is marked after telemetry, and success means only that the
                    // listener reported no error.
                    readiness.markCompleted(network, success = error == null)
                }
            }
        }
    }

    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        // Suspends until the adapter reports the outcome through its init listener.
        val initBlock: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine { continuation ->
                logger.i("Initializing adapter: ${adNetwork.networkName}")
                val initParams = CloudXAdapterInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    listener = AwaitInitListener(continuation),
                )
                // If the adapter never calls its listener, this coroutine stays suspended until
                // the scope is cancelled, and the total duration waits on it.
                initializer.initialize(initParams)
            }
        }
        val initThreadRequirement = initializer.initThreadRequirement

        return when {
            // A MAIN requirement moves the whole suspension, including the initialize call, onto
            // the main dispatcher.
            initThreadRequirement == CloudXAdapterThreadRequirement.MAIN -> withMainContext {
                initBlock()
            }
            // Any other requirement value runs on the caller's current context, which is the
            // launched coroutine's context inherited from resolveAndInitialize.
            initThreadRequirement == CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext {
                initBlock()
            }
            else -> initBlock()
        }
    }

    private fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        // Metadata may be absent; each version field is then sent as null rather than skipped.
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                networkName = adNetwork.networkName,
                durationMs = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            )
        )

        // The error event is sent in addition to the metric; successful inits produce only the
        // metric.
        if (error != null) {
            eventTelemetryTracker.trackError(
                message = "Adapter initialization failed: ${adNetwork.networkName} - ${error.formattedMessage}",
                stackTrace = error.cause?.stackTraceToString(),
            )
        }
    }
}
