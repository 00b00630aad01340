/*
 * Runs adapter initialization for every configured bidder that has an initializer, each in an
 * async child of the receiver scope. Each child marks the network started, fires the optional
 * trigger callback and launches the real init on the service's background scope. The same deferred
 * is handed to both that init and the soft-deadline watcher, which links each init to its
 * deadline. The watcher is either awaited in the child or launched in the background. Once every
 * child finishes, the readiness registry's in-progress set is split by token strategy and logged.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Starts every bidder's adapter init concurrently and waits on the adapters that gate SDK init,
 * each bounded by its soft timeout. Afterwards logs the adapters that are still initializing.
 */
internal suspend fun CoroutineScope.initializeAdaptersCoroutine(
    bidders: Map<AdNetwork, Config.Bidder>,
    readiness: AdapterReadinessRegistry,
    service: AdapterInitializerService,
    adapterInitializers: Map<AdNetwork, CloudXAdapterInitializer>,
    onInitTriggered: ((network: AdNetwork) -> Unit)?,
    strategyFor: (network: AdNetwork) -> TokenStrategy,
    application: Context,
    testMode: Boolean,
    metrics: MetricsTelemetryTracker,
    events: EventTelemetryTracker,
) {
    // A bidder without an initializer maps to null, and nulls are filtered before awaiting; with
    // three bidders and one missing, two deferreds are awaited.
    val jobs = bidders.map { (network, bidderParams) ->
        val initializer = adapterInitializers[network]
        // The network is skipped without being marked started in the readiness registry.
        if (initializer == null) {
            service.logger.w("No initializer found for $network")
            null
        } else {
            async {
                // A monotonic mark is unaffected by wall-clock changes and is passed to
                // runAdapterInit as the start time.
                val timeStart = TimeSource.Monotonic.markNow()
                val softTimeoutMs: Long = bidderParams.softInitTimeoutMs
                service.logger.i("Initializing adapter for $network (softTimeoutMs=$softTimeoutMs)")

                val isInitializedListener = CompletableDeferred<Unit>()

                // Marked before the init is launched, so the registry records the start before the
                // init can run.
                readiness.markStarted(network)
                onInitTriggered?.invoke(network)

                // A local wrapper, so the same watch can be awaited inline or launched in the
                // background.
                suspend fun watchSoftDeadline() = watchSoftDeadline(
                    network = network,
                    isInitializedListener = isInitializedListener,
                    softTimeoutMs = softTimeoutMs,
                    metricsTelemetryTracker = metrics,
                    service = service,
                )

                // Runs on the background scope rather than this async, so a slow adapter does not
                // hold up awaitAll.
                service.backgroundScope.launch {
                    runAdapterInit(
                        application = application,
                        testMode = testMode,
                        network = network,
                        service = service,
                        initializer = initializer,
                        isInitializedListener = isInitializedListener,
                        bidderParams = bidderParams,
                        eventTelemetryTracker = events,
                        metricsTelemetryTracker = metrics,
                        timeStart = timeStart,
                        readiness = readiness,
                    )
                }

                // onInitStart adapters never gate SDK init: their soft deadline is watched in the
                // background instead of being awaited here.
                if (strategyFor(network) == TokenStrategy.ON_INIT_START) {
                    service.logger.i("$network is onInitStart, not gating SDK init on its adapter")
                    service.backgroundScope.launch { watchSoftDeadline() }
                } else {
                    // Awaited inline, so this child, and awaitAll, finish only when the watch
                    // returns.
                    watchSoftDeadline()
                }
            }
        }
    }

    // Children for onInitStart networks return right after launching their background work.
    jobs.filterNotNull().awaitAll()

    // Adapters still in progress: onInitStart ones are reported as info, the rest as warnings.
    val pending = readiness.inProgress()
    val onInitStart = pending.filter { strategyFor(it) == TokenStrategy.ON_INIT_START }.toSet()
    val afterInit = pending - onInitStart
    if (onInitStart.isNotEmpty()) {
        service.logger.i(
            "Init complete; onInitStart adapters still initializing: " +
                    onInitStart.map { it.networkName }.sorted().joinToString()
        )
    }
    if (afterInit.isNotEmpty()) {
        service.logger.w(
            "Init complete; afterInit adapters still initializing past soft deadline: " +
                    afterInit.map { it.networkName }.sorted().joinToString()
        )
    }
}
