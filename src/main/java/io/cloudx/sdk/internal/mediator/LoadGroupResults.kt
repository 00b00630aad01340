/*
 * Starts one LoadGroupEntry per mediator of a load group as an async child of the given scope,
 * then waits for all of them. Every entry receives the same ownedCandidates queue, so successful
 * candidates collect there while the per-mediator results are returned as a list.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.util.concurrent.ConcurrentLinkedQueue

// Coroutine body that loads every mediator of a load group.
internal class LoadGroupResults<T : AdWrapper>(
    private val group: Config.LoadGroup,
    private val loader: OrchestratorAdLoader<T>,
    private val groupPosition: String,
    private val loadStartTimeMs: Long,
    private val orchestrationId: String,
    private val ownedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>,
) : suspend (CoroutineScope) -> List<CXResult<OrchestratorAdCandidate<T>>> {
    /**
     * awaitAll keeps the order of the deferred list, so results come back in mediator order, not
     * finish order. A group with no mediators yields an empty list at once.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CXResult<OrchestratorAdCandidate<T>>> {
        // Load all mediators of the group in parallel and wait for every result.
        return group.mediators.mapIndexed { entryIndex, attempt ->
            scope.async(
                block = LoadGroupEntry(
                    entryIndex,
                    group,
                    loader,
                    attempt,
                    groupPosition,
                    loadStartTimeMs,
                    orchestrationId,
                    ownedCandidates,
                )
            )
        }.awaitAll()
    }
}
