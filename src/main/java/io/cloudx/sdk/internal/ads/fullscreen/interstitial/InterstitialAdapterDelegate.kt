/*
 * Binds the fullscreen delegate contract to interstitial events, which types its event stream.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

internal interface InterstitialAdapterDelegate : FullscreenAdAdapterDelegate<InterstitialAdapterDelegateEvent>
