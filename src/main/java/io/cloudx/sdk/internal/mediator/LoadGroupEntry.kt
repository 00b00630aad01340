/*
 * Runs the load of one mediator in a load group as a coroutine body. It logs the start with the
 * entry's position, calls loader.loadAttempt, and on success adds the candidate to the shared
 * ownedCandidates queue and logs its network and revenue. On failure it logs a warning instead.
 * The result is returned unchanged, so the caller sees every outcome while the queue collects only
 * successes.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentLinkedQueue

// Loads one mediator of a load group, logs the outcome and records successful candidates.
internal class LoadGroupEntry<T : AdWrapper>(
    private val entryIndex: Int,
    private val group: Config.LoadGroup,
    private val loader: OrchestratorAdLoader<T>,
    private val attempt: Config.LoadGroupMediator,
    private val groupPosition: String,
    private val loadStartTimeMs: Long,
    private val orchestrationId: String,
    private val ownedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>,
) : suspend (CoroutineScope) -> CXResult<OrchestratorAdCandidate<T>> {
    override suspend fun invoke(scope: CoroutineScope): CXResult<OrchestratorAdCandidate<T>> {
        // The position is one-based over the group's mediator count, so entryIndex 0 in a group of
        // 3 mediators logs "1/3".
        val entryPosition = "${entryIndex + 1}/${group.mediators.size}"
        // A null timeout is logged as "none".
        val timeoutText = attempt.timeoutMs?.toString() ?: "none"
        loader.logger.d(
            "Loading mediator=${attempt.mediatorName}, " +
                "group=$groupPosition, entry=$entryPosition, timeoutMs=$timeoutText"
        )

        val result = loader.loadAttempt(
            attempt = attempt,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
        )

        when (result) {
            is CXResult.Success -> {
                // Sibling entries of the same group can run at the same time, so successes go into
                // a concurrent queue.
                ownedCandidates += result.value
                loader.logger.d(
                    "Loaded mediator=${attempt.mediatorName}, " +
                        "network=${result.value.loadedAd.ad.networkName}, " +
                        "revenue=${result.value.loadedAd.ad.revenue}, " +
                        "group=$groupPosition, entry=$entryPosition"
                )
            }

            is CXResult.Failure -> {
                loader.logger.w(
                    "Failed mediator=${attempt.mediatorName}, group=$groupPosition, " +
                        "entry=$entryPosition: ${result.error.formattedMessage}"
                )
            }
        }

        return result
    }
}
