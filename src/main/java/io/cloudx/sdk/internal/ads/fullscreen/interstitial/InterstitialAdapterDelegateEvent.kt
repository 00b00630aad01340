/*
 * Lists the interstitial lifecycle events an adapter delegate emits. Only Error carries data, a
 * CloudXError; the other events are singleton objects.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

sealed class InterstitialAdapterDelegateEvent {
    object Load : InterstitialAdapterDelegateEvent()
    object Show : InterstitialAdapterDelegateEvent()
    object Impression : InterstitialAdapterDelegateEvent()
    object Click : InterstitialAdapterDelegateEvent()
    object Hide : InterstitialAdapterDelegateEvent()
    data class Error(val error: CloudXError) : InterstitialAdapterDelegateEvent()
}
