/*
 * Declares what an interstitial adapter receives when it is created: its ad unit id, the adm
 * string and the listener it reports events to.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialAdapterParams : CloudXAdapterParams {
    val adUnitId: String
    val adm: String
    val listener: CloudXInterstitialAdapterListener
}
