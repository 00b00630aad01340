/*
 * Callbacks through which a rewarded mediator reports load success or failure, then display,
 * impression, click, reward, revenue and hide events; every callback carries an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedMediatorListener {

    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Carries no ad info, only the error and extras.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Only callback with a CloudXReward, passed with the ad info that granted it.
     */
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)

    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
