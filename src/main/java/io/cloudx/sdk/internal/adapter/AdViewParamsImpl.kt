/*
 * Bundles the inputs a CloudXAdViewAdapterParams consumer needs: context, ad unit, adm, server and
 * local extras, view size, listener and logger. The version fields are read from the shared
 * constants rather than passed in.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize

internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger
) : CloudXAdViewAdapterParams {

    /**
     * These getters return SDK_VERSION and SDK_VERSION_CODE, so this class and AppOpenParamsImpl
     * always report the same version values.
     */
    override val sdkVersion get() = SDK_VERSION
    override val sdkVersionCode get() = SDK_VERSION_CODE

}
