package io.cloudx.sdk.internal.mediator

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks whether each mediator finished initializing; safe for concurrent marks from several
 * threads.
 */
class MediatorReadinessRegistry {
    // The first recorded state for a mediator is kept; later marks are ignored.
    private val states = ConcurrentHashMap<String, Readiness>()

    fun markReady(mediatorName: String) {
        states.putIfAbsent(mediatorName, Readiness.Ready)
    }

    fun markFailed(mediatorName: String) {
        states.putIfAbsent(mediatorName, Readiness.Failed)
    }

    /**
     * Unknown mediators and failed ones both report false.
     */
    fun isReady(mediatorName: String): Boolean {
        return states[mediatorName] == Readiness.Ready
    }

    private enum class Readiness {
        Ready,
        Failed,
    }
}
