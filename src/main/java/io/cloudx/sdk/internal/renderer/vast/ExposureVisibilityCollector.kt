package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure

import kotlinx.coroutines.flow.FlowCollector

/** Map ViewExposure events into a visible/not-visible Boolean at the 50% threshold. */
internal class ExposureVisibilityCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ViewExposure> {
    /**
     * Exactly 50% exposure counts as visible, since the comparison is inclusive.
     */
    override suspend fun emit(value: ViewExposure) {
        collector.emit(value.exposedPercentage >= 50f)
    }
}
