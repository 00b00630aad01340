package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

// Rewarded-specific wrapper type; adds no members of its own, only fixes the event type.
internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
