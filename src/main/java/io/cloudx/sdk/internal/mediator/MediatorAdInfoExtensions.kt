/*
 * Maps a mediator's ad info onto the SDK's public ad object, stamped with the caller's ad unit id,
 * and onto the lifecycle data that the tracker's telemetry calls read.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String): CloudXAd =
    CloudXAdDto(
        adFormat = adFormat,
        adUnitId = cloudXAdUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision,
    )

/**
 * Blank network names or creative ids become null, so telemetry gets no empty strings.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?,
): MediatorAdLifecycleData =
    MediatorAdLifecycleData(
        placement = placement,
        customData = customData,
        networkName = networkName.takeIf(String::isNotBlank),
        creativeId = creativeId?.takeIf(String::isNotBlank),
        revenueUsd = revenue,
        revenuePrecision = revenuePrecision,
    )
