/*
 * Describes a transferable native ad fill that streams its lifecycle events and exposes the loaded
 * ad, which may be null.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface NativeWrapper : TransferableFillWrapper {
    val event: SharedFlow<NativeWrapperEvent>
    val loadedNativeAd: CloudXNativeAd?
}
