/*
 * Extends the base delegate with a SharedFlow of banner events that any number of collectors can
 * observe.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterDelegate

import kotlinx.coroutines.flow.SharedFlow

internal interface BannerAdapterDelegate : CXAdapterDelegate {
    val event: SharedFlow<BannerAdapterDelegateEvent>
}
