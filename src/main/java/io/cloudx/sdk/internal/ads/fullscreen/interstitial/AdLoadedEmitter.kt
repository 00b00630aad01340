/*
 * Sends a Load event into the wrapper's event flow, which LoadEventFilter accepts as a load
 * outcome.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

/**
 * Single Responsibility: Emit Load event.
 */
class AdLoadedEmitter(
    private val wrapper: InterstitialAdapterWrapperImpl
) {
    suspend fun emitLoad() {
        wrapper._event.emit(InterstitialAdapterWrapperEvent.Load)
    }
}
