/*
 * Holds one provider ad-revenue event as read-only values; only timestamp and platform are
 * required and every other field may be null, with adFormat as a typed AdType alongside the raw
 * rawAdFormat string.
 */
package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

internal data class IlrdProviderEvent(
    val timestamp: Long,

    val platform: String,
    val revenue: Double?,
    val currencyCode: String?,
    val precision: String?,

    val countryCode: String?,

    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,

    val rawAdFormat: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,

    val userSegment: String?,

    val id: String?
)
