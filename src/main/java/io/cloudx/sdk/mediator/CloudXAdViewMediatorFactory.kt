/*
 * Abstract factory that builds an ad view mediator from its creation params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewMediatorFactory {
    abstract fun create(params: CloudXAdViewMediatorParams): CloudXAdViewMediator
}
