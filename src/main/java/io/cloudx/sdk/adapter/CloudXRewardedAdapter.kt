/*
 * Declares the rewarded adapter contract, shaped like the interstitial one. A factory creates it,
 * it is loaded and shown with separate params, and isAdReady checks whether it can be shown.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXRewardedAdapter : CloudXDestroyable {

    /**
     * Load and show both default to the MAIN thread requirement, and a subclass may override
     * either.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    abstract fun show(params: CloudXAdapterShowParams)

    abstract fun isAdReady(): Boolean

}
