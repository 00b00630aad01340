package io.cloudx.sdk.internal.ads.fullscreen.interstitial

// Matches the events that end a load attempt: success or error.
private class LoadOrErrorEventFilter {

    /**
     * Any other event, such as Show or Click, returns false.
     */
    suspend operator fun invoke(event: InterstitialAdapterDelegateEvent) =
        event is InterstitialAdapterDelegateEvent.Load || event is InterstitialAdapterDelegateEvent.Error
}
