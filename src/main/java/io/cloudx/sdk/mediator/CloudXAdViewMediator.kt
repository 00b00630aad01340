/*
 * Abstract ad view mediator: load takes load params, a nullable, mutable listener receives its
 * callbacks, and loadThreadRequirement defaults to MAIN unless a subclass overrides it.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewMediator : CloudXDestroyable {
    abstract fun load(params: CloudXAdViewMediatorLoadParams)
    abstract var listener: CloudXAdViewMediatorListener?

    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN
}
