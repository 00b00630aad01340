/*
 * Holds no state of its own. Every call goes straight to the wrapped interstitial adapter, so ad
 * events reach whatever listener that adapter was built with, and readiness and cleanup reflect
 * the delegate alone.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter

/**
 * Lightweight adapter that allows an [CloudXInterstitialAdapter] instance to be exposed
 * as an [CloudXAppOpenAdapter].
 */
public class InterstitialBackedAppOpenAdapter(
    private val delegate: CloudXInterstitialAdapter
) : CloudXAppOpenAdapter() {
    override fun load(params: CloudXAdapterLoadParams) = delegate.load(params)

    override fun show(params: CloudXAdapterShowParams) = delegate.show(params)

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}
