package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.time.TimeSource

/**
 * Coordinates arbiter execution for CloudX arbiter decisions.
 *
 * ## Flow Decision Tree
 *
 * ```
 * run(configuration, listener)
 * |
 * +-- empty bids? ---------yes---> fallbackResult([]) -> resultFor(id, null) -> result/log
 * |
 * +-- one bid? ------------yes---> resultFor(id, that bid) -> result/no service call
 * |
 * +-- service unavailable? -yes--> fallbackResult(bids) -> highest locally-priceable or none
 * |
 * +-- service success? ----yes---> map response to CXArbiterResult(id, platform, platformName, bidId, extras)
 * |
 * +-- service failure? -----yes--> warn/log -> fallbackResult(bids)
 * ```
 */
internal class CXArbiterCoordinator(
    internal val arbiterServiceProvider: () -> ArbiterService? = { CXSdk.getInstance().sdkContext?.arbiterService },
    private val realizedPriceStoreProvider: () -> RealizedPriceStore? = { CXSdk.getInstanceOrNull()?.sdkContext?.realizedPriceStore },
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXArbiterCoordinator"),
    private val metricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {
    internal val logger: CloudXLogger = CXLogger.forComponent("CXArbiterCoordinator")

    /**
     * Runs the arbiter over the configured bids and reports the selected result to [listener].
     */
    fun run(
        configuration: CloudXArbiterConfiguration,
        listener: CloudXArbiterListener,
    ) {
        logger.i("arbiter(bidCount=${configuration.bids.size})")

        // A fresh id per run ties the service request and the reported result to this one
        // invocation.
        val id = UUID.randomUUID().toString()
        // A monotonic mark is used so the reported duration is unaffected by wall-clock changes
        // while the coroutine waits.
        val startedAt = TimeSource.Monotonic.markNow()

        // All outcomes, including the early exits, are delivered from inside this coroutine, so
        // the listener is never called synchronously from run.
        scope.launch {
            // Empty: no bids at all — skip the service call and go straight to fallback.
            if (configuration.bids.isEmpty()) {
                logger.d("arbiter has no bids, skipping service")
                listener.completeWithMetric(
                    fallbackResult(id, configuration),
                    startedAt,
                )
                // Returning here keeps the listener to exactly one completion per run.
                return@launch
            }

            // One bid: no comparison needed — return it directly.
            if (configuration.bids.size == 1) {
                logger.d("arbiter has one bid, skipping service")
                // With a single bid no local pricing is needed, so it is returned even if it has
                // no plaintext price.
                val bid = configuration.bids.first()
                listener.completeWithMetric(
                    resultFor(id, bid),
                    startedAt,
                )
                return@launch
            }

            // Service unavailable: SDK context has not provided arbiterService yet.
            val arbiterService = arbiterServiceProvider()
            // The provider is read at run time, not construction, so a service that becomes
            // available later is picked up.
            if (arbiterService == null) {
                logger.d("arbiter service unavailable, using plaintext fallback")
                listener.completeWithMetric(
                    fallbackResult(id, configuration),
                    startedAt,
                )
                return@launch
            }

            // Service available: run the comparison and map its result.
            val result = arbiterService
                .runArbiter(id = id, configuration = configuration)
                .fold(
                    onSuccess = { it },
                    onFailure = { error ->
                        logger.w("arbiter comparison failed, using plaintext fallback: ${error.formattedMessage}")
                        fallbackResult(id, configuration)
                    }
                )

            // A service failure has already been turned into a fallback result, so this point
            // always completes the listener.
            listener.completeWithMetric(result, startedAt)
        }
    }

    private fun CloudXArbiterListener.completeWithMetric(
        result: CloudXArbiterResult,
        startedAt: TimeSource.Monotonic.ValueTimeMark,
    ) {
        // The metric is recorded before onCompleted, so a throwing listener cannot drop the
        // timing.
        metricsCollector.track(
            TelemetryMetric.MethodArbiter(
                duration = startedAt.elapsedNow().inWholeMilliseconds
            )
        )
        onCompleted(result)
    }

    internal fun fallbackResult(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): CXArbiterResult {
        // Null means nothing could be priced locally; the store may also be null when no SDK
        // instance exists.
        val selectedBid = configuration.bids.highestPlaintextBid(realizedPriceStoreProvider())
        when {
            // A selected bid needs no log; the empty case logs as an error because no bids were
            // supplied at all.
            selectedBid != null -> Unit
            configuration.bids.isEmpty() -> logger.e("arbiter failed: no bids supplied")
            else -> logger.w("arbiter: no locally priceable bid among ${configuration.bids.size} candidates, returning NONE")
        }
        return resultFor(id = id, selectedBid = selectedBid)
    }

    // A null bid yields platform NONE, its name, a null bidId and empty extras, so listeners
    // always get a complete result.
    internal fun resultFor(id: String, selectedBid: CloudXArbiterBid?): CXArbiterResult {
        return CXArbiterResult(
            id = id,
            platform = selectedBid?.platform ?: CloudXArbiterPlatform.NONE,
            platformName = selectedBid?.platformName ?: CloudXArbiterPlatform.NONE.name,
            bidId = selectedBid?.id,
            extras = selectedBid?.extras ?: emptyMap(),
        )
    }
}
