package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class defining the contract for native ad adapters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdAdapter : CloudXDestroyable {

    /**
     * Only load has a thread requirement here; native ads have no show step in this contract.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Called once the ad view is placed in its container; the default does nothing, so overriding
     * is optional.
     */
    open fun onAttachedToAdViewContainer() {
        // Default no-op; providers can override if they need explicit attach logic
    }

}
