/*
 * Declares the app-open adapter contract. A factory creates the adapter, load and show each take
 * their own params, isAdReady reports readiness, and each phase states which thread it needs.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenAdapter : CloudXDestroyable {

    /**
     * Both requirements default to MAIN, and a subclass may override either one to allow a
     * different thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    abstract fun show(params: CloudXAdapterShowParams)

    abstract fun isAdReady(): Boolean

}
