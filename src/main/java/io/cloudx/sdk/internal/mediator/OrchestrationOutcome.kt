package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/**
 * Thread-safe counters of attempted and loaded sub-bids for one orchestration,
 * together with the collected bid outcomes.
 */
internal class OrchestrationOutcome {

    val bidOutcomes = BidOutcomeCollector()

    private val lock = Any()
    private var attempts: Int = 0
    private var loads: Int = 0
    private var loadPriceSum: Double = 0.0

    /**
     * Tri-state post-bid mediation flag; `null` until it has been set.
     */
    @Volatile
    var postBidAttempted: Boolean? = null

    fun recordAttempt(loaded: Boolean, priceUsd: Double?) {
        synchronized(lock) {
            attempts += 1
            if (loaded) {
                loads += 1
                // Only finite, non-negative prices add to the sum, so a load with a null, NaN,
                // infinite or negative price still counts in loads but leaves loadPriceSum
                // unchanged.
                priceUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let { loadPriceSum += it }
            }
        }
    }

    /**
     * Reads all three counters under the same lock, so a summary never mixes counts from before
     * and after a concurrent recordAttempt.
     */
    fun summary(): Summary = synchronized(lock) {
        Summary(
            attemptCount = attempts,
            attemptLoadCount = loads,
            attemptLoadPriceSum = loadPriceSum
        )
    }

    data class Summary(
        val attemptCount: Int,
        val attemptLoadCount: Int,
        val attemptLoadPriceSum: Double
    )
}
