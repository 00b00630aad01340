package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

// region INTERSTITIAL WRAPPER
internal interface InterstitialWrapper : FullscreenAdWrapper<InterstitialWrapperEvent>
// endregion
