/*
 * Abstract factory that builds a native ad mediator from its creation params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdMediatorFactory {
    abstract fun create(params: CloudXNativeAdMediatorParams): CloudXNativeAdMediator
}
