/*
 * Sends an Impression event into the wrapper's event flow; unlike the error path, it sets no
 * last-error value.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

/**
 * Single Responsibility: Emit Impression event.
 */
class AdImpressionEmitter(
    private val wrapper: InterstitialAdapterWrapperImpl
) {
    suspend fun emitImpression() {
        wrapper._event.emit(InterstitialAdapterWrapperEvent.Impression)
    }
}
