/*
 * Suspends, passing each event from the tracker's ILRD service to a collector bound to this
 * tracker.
 */
package io.cloudx.sdk.internal.ilrd

internal suspend fun IlrdTracker.collectIlrdEvents() {
    ilrdService.events.collect(
        IlrdEventCollector(tracker = this)
    )
}
