/*
 * Abstract factory that builds an interstitial mediator from params carrying an ad unit id.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialMediatorFactory {

    abstract fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
}
