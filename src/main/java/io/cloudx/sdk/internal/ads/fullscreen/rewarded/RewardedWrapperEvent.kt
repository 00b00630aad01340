/*
 * Lists the events a rewarded wrapper emits. Every event carries the CloudXAd it concerns; Reward
 * also carries a CloudXReward and Error a CloudXError.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
internal sealed class RewardedWrapperEvent {

    data class Load(
        val ad: CloudXAd,
    ) : RewardedWrapperEvent()

    data class Show(
        val ad: CloudXAd,
    ) : RewardedWrapperEvent()

    data class RevenuePaid(
        val ad: CloudXAd
    ) : RewardedWrapperEvent()

    data class Reward(
        val ad: CloudXAd,
        val reward: CloudXReward,
    ) : RewardedWrapperEvent()

    data class Impression(
        val ad: CloudXAd,
    ) : RewardedWrapperEvent()

    data class Hide(
        val ad: CloudXAd,
    ) : RewardedWrapperEvent()

    data class Click(
        val ad: CloudXAd,
    ) : RewardedWrapperEvent()

    data class Error(
        val ad: CloudXAd,
        val error: CloudXError,
    ) : RewardedWrapperEvent()
}
