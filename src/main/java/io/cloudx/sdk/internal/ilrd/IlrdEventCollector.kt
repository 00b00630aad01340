/*
 * Flow collector that forwards each collected provider event to the tracker, suspending until
 * sendEvent returns.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each provider event to [tracker] for sending.
 */
internal class IlrdEventCollector(private val tracker: IlrdTracker) : FlowCollector<IlrdProviderEvent> {
    override suspend fun emit(value: IlrdProviderEvent) {
        tracker.sendEvent(value)
    }
}
