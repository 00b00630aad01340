/*
 * Wraps the given reward in a Reward event and sends it through the wrapper's event stream.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXReward

private suspend fun RewardedAdapterWrapperImpl.emitReward(reward: CloudXReward) {
    _event.emit(RewardedAdapterWrapperEvent.Reward(reward))
}
