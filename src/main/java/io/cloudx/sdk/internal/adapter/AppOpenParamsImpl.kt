/*
 * Packs the context, ad unit, adm, server and local extras, listener and logger for an app open
 * adapter into CloudXAppOpenAdapterParams. The version fields are taken from the shared SDK
 * constants through getters.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger
) : CloudXAppOpenAdapterParams {

    override val sdkVersion get() = SDK_VERSION
    override val sdkVersionCode get() = SDK_VERSION_CODE

}
