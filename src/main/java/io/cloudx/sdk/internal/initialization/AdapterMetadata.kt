/*
 * Describes one ad network adapter and flattens it into a JSON object that starts from its extras
 * and adds the fixed fields.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.toJsonObject

internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
)

/**
 * The fixed fields are put after the extras are converted, so they are the last write for any key
 * the extras also hold.
 */
internal fun AdapterMetadata.toJsonObject() = extras
    .toJsonObject()
    .apply {
        put("network", network.networkName)
        put("adapterVersion", adapterVersion)
        put("networkSdkVersion", networkSdkVersion)
        put("minimumSdkVersion", minimumSdkVersion)
        put("minimumSdkVersionCode", minimumSdkVersionCode)
        put("adapterApiVersion", adapterApiVersion)
    }
