/*
 * Sends the Load event through the interstitial delegate's _event flow, suspending while it emits.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

private class LoadEventEmitter(
    private val delegate: InterstitialAdapterDelegateImpl
) {

    suspend fun emit() {
        delegate._event.emit(InterstitialAdapterDelegateEvent.Load)
    }
}
