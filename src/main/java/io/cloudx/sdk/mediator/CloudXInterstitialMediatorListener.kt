/*
 * Callbacks through which an interstitial mediator reports load success or failure, then display,
 * impression, click, revenue and hide events; every callback carries an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialMediatorListener {

    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Carries no ad info, only the error and extras.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Gets both the ad info and the error that stopped display.
     */
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
