package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

/**
 * Specific type of ad delegate for rewarded type of ad.
 */
internal interface RewardedAdapterDelegate : FullscreenAdAdapterDelegate<RewardedAdapterDelegateEvent>
