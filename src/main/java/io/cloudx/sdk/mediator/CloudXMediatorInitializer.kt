/*
 * Abstract entry point that starts mediator setup from init params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorInitializer {

    abstract fun initialize(params: CloudXMediatorInitParams)

    /**
     * Getter defaults to the main thread; subclasses override it to allow other threads.
     */
    open val initThreadRequirement: CloudXMediatorThreadRequirement
        get() = CloudXMediatorThreadRequirement.MAIN
}
