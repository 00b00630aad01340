/*
 * Picks one loaded ad from several candidates. Each candidate becomes an arbiter bid, the arbiter
 * chooses among the bids, and the chosen bid is mapped back to its candidate. CandidateBid keeps
 * each bid paired with the candidate it came from.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper

/**
 * The arbiter call is a constructor parameter that defaults to CloudX.arbiter, so another function
 * can be passed in.
 */
internal class OrchestratorCandidateSelector<T : AdWrapper>(
    private val runArbiter: suspend (CloudXArbiterConfiguration) -> CloudXArbiterResult = { CloudX.arbiter(it) }
) {
    suspend fun select(
        candidates: List<OrchestratorAdCandidate<T>>
    ): OrchestratorAdCandidate<T>? {
        // An empty list yields null, and a single candidate is returned without calling the
        // arbiter.
        if (candidates.size <= 1) return candidates.firstOrNull()

        val candidateBids = candidates.map { candidate ->
            CandidateBid(candidate = candidate, bid = candidate.toArbiterBid())
        }
        val result = runArbiter(
            CloudXArbiterConfiguration.Builder(candidateBids.map { it.bid }).build()
        )

        // Fall back to the highest plaintext bid when the arbiter's choice is not among the candidates.
        val selectedBid = candidateBids.firstOrNull { it.bid.id == result.bidId }?.bid
            ?: highestPlaintextBid(candidateBids.map { it.bid })

        // Matching is by reference, so only a bid object taken from this list selects a candidate;
        // any other bid gives null.
        return candidateBids.firstOrNull { it.bid === selectedBid }?.candidate
    }

    private fun OrchestratorAdCandidate<T>.toArbiterBid(): CloudXArbiterBid {
        // Ads from the CloudX auction are passed whole, while ads of any other origin are
        // described by mediator name, network, revenue and precision.
        return if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
            CloudXArbiterBid.cloudX(loadedAd.ad)
        } else {
            CloudXArbiterBid.custom(
                platformName = attempt.mediatorName,
                networkName = loadedAd.ad.networkName,
                revenuePerImpressionUSD = loadedAd.ad.revenue,
                precision = CloudXArbiterPrecision.of(loadedAd.ad.revenuePrecision),
            )
        }
    }

    private data class CandidateBid<T : AdWrapper>(
        val candidate: OrchestratorAdCandidate<T>,
        val bid: CloudXArbiterBid
    )
}
