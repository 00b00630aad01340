/*
 * Abstract factory that builds an app-open mediator from params carrying an ad unit id.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenMediatorFactory {

    abstract fun create(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}
