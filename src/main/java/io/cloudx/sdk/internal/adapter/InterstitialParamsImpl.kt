/*
 * Holds the inputs for loading an interstitial through an adapter, including the ad markup in adm
 * and the caller's local extras. Only the SDK version fields are computed, by reading package
 * constants.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal class InterstitialParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXInterstitialAdapterListener,
    override val logger: CloudXLogger
) : CloudXInterstitialAdapterParams {

    override val sdkVersion: String
        get() = SDK_VERSION
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
