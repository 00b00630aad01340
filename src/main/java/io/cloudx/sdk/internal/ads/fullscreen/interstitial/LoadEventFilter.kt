package io.cloudx.sdk.internal.ads.fullscreen.interstitial

/**
 * Single Responsibility: Filter wrapper events for Load or Error.
 */
class LoadEventFilter() {
    /**
     * True for both Load and Error, so a load wait ends on success or failure alike.
     */
    fun test(event: InterstitialAdapterWrapperEvent): Boolean {
        return event is InterstitialAdapterWrapperEvent.Load ||
                event is InterstitialAdapterWrapperEvent.Error
    }
}
