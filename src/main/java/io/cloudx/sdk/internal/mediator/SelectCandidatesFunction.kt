package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper

// Bound reference to OrchestratorCandidateSelector.select.
internal class SelectCandidatesFunction<T : AdWrapper>(
    private val receiver: OrchestratorCandidateSelector<T>,
) : suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T>? {
    /**
     * Forwards the list to the bound selector's select.
     */
    override suspend fun invoke(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T>? =
        receiver.select(candidates)
}
