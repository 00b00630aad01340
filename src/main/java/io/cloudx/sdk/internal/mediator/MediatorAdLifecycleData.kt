/*
 * Carries per-ad placement, network, creative and revenue values into the tracker's telemetry
 * calls.
 */
package io.cloudx.sdk.internal.mediator

internal data class MediatorAdLifecycleData(
    val placement: String?,
    val customData: String?,
    val networkName: String?,
    val creativeId: String?,
    val revenueUsd: Double?,
    val revenuePrecision: String?,
)
