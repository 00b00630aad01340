/*
 * Declares the interstitial adapter contract, shaped like the app-open one. Its factory creates
 * it, it is loaded and shown with separate params, isAdReady reports readiness, and it can be
 * destroyed.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class defining the contract for interstitial ad adapters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialAdapter : CloudXDestroyable {

    /**
     * Load and show each default to the MAIN thread requirement unless a subclass overrides them.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    abstract fun show(params: CloudXAdapterShowParams)

    abstract fun isAdReady(): Boolean

}
