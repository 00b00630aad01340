package io.cloudx.sdk.internal.ads.nativead

/**
 * Matches the events that end a native ad load: loaded or error.
 */
internal class NativeAdEventFilter {

    /**
     * Only loaded and error end a load; every other event, such as impressions, is ignored by a
     * waiting collector.
     */
    suspend operator fun invoke(event: NativeAdapterDelegateEvent): Boolean =
        when (event) {
            is NativeAdapterDelegateEvent.NativeAdLoaded,
            is NativeAdapterDelegateEvent.Error -> true

            else -> false
        }
}
