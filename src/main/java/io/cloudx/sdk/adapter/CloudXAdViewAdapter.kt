package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

/**
 * CloudX ad view ad adapter
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewAdapter : CloudXDestroyable {

    /**
     * Each call gets fresh load params; the adapter reports the outcome through the listener it
     * was created with, not a return value.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Defaults to the main thread; override only when the network SDK tolerates loading from any
     * thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    /**
     * Called when the adapter's ad view has been added to the view hierarchy in the ad container.
     *
     * Override this method to perform any actions that need to happen after the ad view becomes
     * part of the view hierarchy.
     */
    open fun onAttachedToAdViewContainer() = Unit
}
