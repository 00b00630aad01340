/*
 * Defines the closed set of rewarded delegate events, so a when over them can be exhaustive
 * without an else branch; only Reward and Error carry data.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Events reported by a [RewardedAdapterDelegate].
 */
sealed class RewardedAdapterDelegateEvent {
    object Load : RewardedAdapterDelegateEvent()
    object Show : RewardedAdapterDelegateEvent()
    object Impression : RewardedAdapterDelegateEvent()
    /**
     * Data class, so two Reward events holding equal rewards compare equal.
     */
    data class Reward(val reward: CloudXReward) : RewardedAdapterDelegateEvent()
    object Hide : RewardedAdapterDelegateEvent()
    object Click : RewardedAdapterDelegateEvent()
    data class Error(val error: CloudXError) : RewardedAdapterDelegateEvent()
}
