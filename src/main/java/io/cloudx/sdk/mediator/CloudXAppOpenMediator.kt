/*
 * Declares an app-open ad adapter: load with an optional floor, report readiness via isAdReady,
 * show into an activity, and push events to listener.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenMediator : CloudXDestroyable {

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract var listener: CloudXAppOpenMediatorListener?

    abstract fun isAdReady(): Boolean

    abstract fun show(params: CloudXMediatorShowParams)

    /**
     * Subclasses override these to let load or show run off the main thread.
     */
    open val loadThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    open val showThreadRequirement = CloudXMediatorThreadRequirement.MAIN
}
