/*
 * Abstract native ad mediator: load takes load params, a nullable, mutable listener receives its
 * callbacks, and loadThreadRequirement defaults to MAIN unless a subclass overrides it.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdMediator : CloudXDestroyable {
    abstract fun load(params: CloudXNativeAdMediatorLoadParams)
    abstract var listener: CloudXNativeAdMediatorListener?

    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN
}
