/*
 * Gathers bid-request extras (bid tokens) from bidder adapters. It also turns string maps into
 * Bundles. collect fans out one coroutine per ready bidder network and runs collectForAuction in
 * each. collectForAuction first takes a token from the shared BidTokenStore and, on no token,
 * falls back to the shared BidTokenCollectionCoalescer. collectOne asks one provider directly, on
 * the thread it needs, bounded by the network's timeout, and always records a telemetry metric.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Entries with blank keys are dropped and every value is stored as a string, so an empty map
 * yields an empty Bundle.
 */
internal fun Map<String, String>.toBundle(): Bundle {
    return Bundle().apply {
        entries.forEach { (key, value) ->
            if (key.isNotBlank())
                putString(key, value)
        }
    }
}

/**
 * Collects the bid-request extras (bid tokens) of every ready bidder adapter for one auction:
 * a fresh token from [bidTokenStore] when there is one, else a collection through
 * [bidTokenCoalescer] within the network's timeout. Session-scoped tokens are kept under
 * [sessionTokenTarget]; tokens taken from the store are reported as emptied slots for refill.
 */
internal class AdapterBidRequestExtrasCollector(
    private val appContext: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val bidders: Set<AdNetwork>,
    private val adapterReadiness: AdapterReadinessRegistry,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidTokenStore: BidTokenStore,
    private val bidTokenCoalescer: BidTokenCollectionCoalescer,
    private val tokenRefiller: BidTokenRefiller,
    private val extrasTimeoutMsFor: (AdNetwork) -> Long,
    private val sessionTokenTarget: Pair<String, CloudXAdFormat>,
) {
    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    /**
     * extras holds only networks that produced a Bundle; emptiedSlots lists the store slots
     * consumed during the auction so they can be refilled.
     */
    data class Collected(
        val extras: Map<AdNetwork, Bundle>,
        val emptiedSlots: Set<BidTokenRefillTarget>,
    )

    /**
     * A network is asked only if it has a provider, is in bidders and is ready. awaitAll waits for
     * every network, and coroutineScope cancels the siblings if one throws.
     */
    suspend fun collect(adUnitId: String, adFormat: CloudXAdFormat): Collected = coroutineScope {
        val networks = providers.keys.filter { it in bidders && adapterReadiness.isReady(it) }
        val results = networks.map { network ->
            async { network to collectForAuction(network, adUnitId, adFormat) }
        }.awaitAll()
        // Example: A served from the store gives a Bundle and a slot, B collected through the
        // coalescer gives only a Bundle, and a failed C gives neither. Duplicate slots collapse in
        // the set.
        Collected(
            extras = results.mapNotNull { (network, r) -> r.first?.let { network to it } }.toMap(),
            emptiedSlots = results.mapNotNull { (_, r) -> r.second }.toSet(),
        )
    }

    /**
     * Asks [provider] for its bid-request extras for [adUnitId]/[adFormat], on the thread it
     * requires, within the network's timeout. [requestContext] is handed to the adapter as its
     * server extras (empty when null).
     */
    suspend fun collectOne(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        requestContext: Bundle?,
    ): CXResult<Bundle> {
        val timeoutMs = extrasTimeoutMsFor(network)
        val start = SystemClock.uptimeMillis()
        // Adapters that require the main thread run on Dispatchers.Main; all others run on
        // Dispatchers.IO.
        val dispatcher = if (provider.extrasThreadRequirement == CloudXAdapterThreadRequirement.MAIN) {
            Dispatchers.Main
        } else {
            Dispatchers.IO
        }
        val result = try {
            // The timeout wraps the dispatcher switch too, so any wait for the main thread counts
            // against it. A null result means the time ran out and becomes
            // ADAPTER_BID_TOKEN_TIMEOUT.
            withTimeoutOrNull(timeoutMs) {
                withContext(dispatcher) {
                    // Suspends until the BidExtrasListener resumes the continuation. A timeout
                    // cancels this wait.
                    suspendCancellableCoroutine<CXResult<Map<String, String>>> { continuation ->
                        provider.provideExtras(
                            AdapterParamsFactory.createBidExtrasParams(
                                context = appContext,
                                adUnitId = adUnitId,
                                adFormat = adFormat,
                                serverExtras = requestContext ?: Bundle(),
                                listener = BidExtrasListener(continuation),
                                component = "${network}BidExtras",
                            )
                        )
                    }
                }
            } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure("No bid token from $network within ${timeoutMs}ms")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from the caller or its scope keeps propagating instead
            // of being reported as an adapter error.
            throw e
        } catch (e: Exception) {
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(e.message, e)
        }
        // Tracked for success, timeout and error alike. Duration is measured on uptime, and error
        // is set only for failures.
        metricsTelemetryTracker.track(
            TelemetryMetric.BidTokenCollection(
                adNetwork = network.networkName,
                duration = SystemClock.uptimeMillis() - start,
                error = (result as? CXResult.Failure)?.error?.toTelemetryError(),
            )
        )
        return result.map { it.toBundle() }
    }

    private suspend fun collectForAuction(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Pair<Bundle?, BidTokenRefillTarget?> {
        // Session-scoped networks share one store key, sessionTokenTarget, across all ad units.
        // Other networks are keyed by this ad unit and format.
        val (tokenUnitId, tokenFormat) =
            if (network.bidTokenScope() == BidTokenScope.SESSION) sessionTokenTarget else adUnitId to adFormat
        val taken = bidTokenStore.takeWithState(network, tokenUnitId, tokenFormat)
        // Exactly one store metric is sent per lookup: a hit, a stale or a miss.
        metricsTelemetryTracker.track(
            when (taken.state) {
                BidTokenStore.State.FRESH -> TelemetryMetric.TokenStoreHit(network.networkName)
                BidTokenStore.State.STALE -> TelemetryMetric.TokenStoreStale(network.networkName)
                BidTokenStore.State.MISS -> TelemetryMetric.TokenStoreMiss(network.networkName)
            }
        )
        // Whenever the store hands back extras, they are used as they are, and their slot is
        // reported for refill.
        taken.extras?.let { return it to BidTokenRefillTarget(network, tokenUnitId, tokenFormat) }
        // Falls back to a coalesced collection under the same key and network timeout. A success
        // leaves no slot to refill. A failure is only logged, so this network contributes nothing.
        return when (val result = bidTokenCoalescer.collect(network, tokenFormat, tokenUnitId, extrasTimeoutMsFor(network))) {
            is CXResult.Success -> result.value to null
            is CXResult.Failure -> {
                logger.d("No bid token from ${network.networkName}: ${result.error.formattedMessage}")
                null to null
            }
        }
    }
}
