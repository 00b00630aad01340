/*
 * Initializes a network with the given params, reporting via their listener; runs on the main
 * thread unless overridden.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterInitializer {

    abstract fun initialize(params: CloudXAdapterInitParams)

    open val initThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN
}
