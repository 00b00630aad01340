/*
 * Extends the adapter delegate contract with a shared stream of native ad events and the loaded
 * ad, when one exists.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import kotlinx.coroutines.flow.SharedFlow

internal interface NativeAdapterDelegate : CXAdapterDelegate {
    val event: SharedFlow<NativeAdapterDelegateEvent>

    val loadedNativeAd: CloudXNativeAd?
}
