/*
 * Declares what a rewarded adapter receives when it is created: its ad unit id, the adm string,
 * the reward and its listener.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXReward

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedAdapterParams : CloudXAdapterParams {
    val adUnitId: String
    val adm: String
    /**
     * Unlike the app-open and interstitial params, these params also carry a reward.
     */
    val reward: CloudXReward
    val listener: CloudXRewardedAdapterListener
}
