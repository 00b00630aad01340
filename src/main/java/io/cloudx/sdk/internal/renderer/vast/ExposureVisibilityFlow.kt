/*
 * Converts a ViewExposure flow into a Boolean visibility flow, wrapping each downstream collector
 * in the 50% threshold collector.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExposureVisibilityFlow(
    private val source: Flow<ViewExposure>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ExposureVisibilityCollector(collector))
    }
}
