package io.cloudx.sdk.internal.mediator

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to OrchestratorCandidateSelector.select.
internal class SelectCandidatesFunction(receiver: OrchestratorCandidateSelector) : FunctionReferenceImpl(
    2, receiver, OrchestratorCandidateSelector::class.java, "select",
    "select(Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0
), suspend (List<OrchestratorAdCandidate>) -> List<OrchestratorAdCandidate> {
    /**
     * FunctionReferenceImpl stores the receiver untyped, so it is cast back to the selector before
     * the list is forwarded to select.
     */
    override suspend fun invoke(p1: List<OrchestratorAdCandidate>): List<OrchestratorAdCandidate> =
        (receiver as OrchestratorCandidateSelector).select(p1)
}
