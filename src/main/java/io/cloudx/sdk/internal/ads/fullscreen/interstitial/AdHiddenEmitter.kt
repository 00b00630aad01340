/*
 * Sends a Hide event into the wrapper's event flow; emitHide is a suspend function, so call it
 * from a coroutine.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

/**
 * Single Responsibility: Emit Hide event.
 */
class AdHiddenEmitter (
    private val wrapper: InterstitialAdapterWrapperImpl
) {
    suspend fun emitHide() {
        wrapper._event.emit(InterstitialAdapterWrapperEvent.Hide)
    }
}
