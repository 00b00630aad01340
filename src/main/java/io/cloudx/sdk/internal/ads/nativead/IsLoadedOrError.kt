/*
 * Returns true only for loaded-ad and error events; every other event yields false.
 */
package io.cloudx.sdk.internal.ads.nativead

private suspend fun isLoadedOrError(event: NativeAdapterWrapperEvent): Boolean {
    return when (event) {
        is NativeAdapterWrapperEvent.NativeAdLoaded -> true
        is NativeAdapterWrapperEvent.Error -> true
        else -> false
    }
}
