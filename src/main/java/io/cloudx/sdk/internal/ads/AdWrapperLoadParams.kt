package io.cloudx.sdk.internal.ads

/**
 * Per-load inputs handed to [AdWrapper.load]; the floor applies to mediator wrappers only.
 */
internal data class AdWrapperLoadParams(
    val floorRevenuePerImpressionUsd: Double? = null,
)
