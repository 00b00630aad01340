package io.cloudx.sdk.internal.ads.nativead

/**
 * True for the [NativeWrapperEvent]s that end a load attempt:
 * [NativeWrapperEvent.NativeAdLoaded] and [NativeWrapperEvent.Error].
 */
internal fun isLoadTerminalEvent(it: NativeWrapperEvent): Boolean =
    it is NativeWrapperEvent.NativeAdLoaded || it is NativeWrapperEvent.Error
