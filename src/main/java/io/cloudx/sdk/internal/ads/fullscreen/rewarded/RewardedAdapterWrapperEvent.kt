/*
 * Defines the closed set of events for a rewarded ad adapter wrapper; only Reward and Error carry
 * data, the others are singletons.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
internal sealed class RewardedAdapterWrapperEvent {
    object Load : RewardedAdapterWrapperEvent()
    object Show : RewardedAdapterWrapperEvent()
    object Impression : RewardedAdapterWrapperEvent()
    data class Reward(val reward: CloudXReward) : RewardedAdapterWrapperEvent()
    object Hide : RewardedAdapterWrapperEvent()
    object Click : RewardedAdapterWrapperEvent()
    data class Error(val error: CloudXError) : RewardedAdapterWrapperEvent()
}
