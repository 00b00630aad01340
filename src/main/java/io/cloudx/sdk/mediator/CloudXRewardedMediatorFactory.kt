/*
 * Abstract factory that builds a rewarded mediator from its rewarded params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXRewardedMediatorFactory {

    abstract fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
}
