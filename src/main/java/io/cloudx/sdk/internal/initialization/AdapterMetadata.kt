package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Description of one adapter: its network, its version strings, minimum SDK version as text and
 * code, API version, and any extra values in a Bundle.
 */
data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
)
