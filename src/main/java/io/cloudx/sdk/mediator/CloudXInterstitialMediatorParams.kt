/*
 * Params given to the interstitial factory: the shared mediator params plus an ad unit id.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
