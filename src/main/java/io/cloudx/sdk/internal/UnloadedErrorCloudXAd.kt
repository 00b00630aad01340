/*
 * Implements CloudXAd for a given format, ad unit and placement, with the network fields
 * defaulting to an empty string, null, zero revenue and an empty map.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

internal data class UnloadedErrorCloudXAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String = "",
    override val networkPlacement: String? = null,
    override val revenue: Double = 0.0,
    override val revenuePrecision: String = "",
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd
