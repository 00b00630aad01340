/*
 * Closed set of events a banner delegate emits: data-free signals are singletons, so a when over
 * the sealed type stays exhaustive.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

internal sealed class BannerAdapterDelegateEvent {
    internal object Load : BannerAdapterDelegateEvent()
    internal object Show : BannerAdapterDelegateEvent()
    internal object Impression : BannerAdapterDelegateEvent()
    internal object Click : BannerAdapterDelegateEvent()
    internal object Hide : BannerAdapterDelegateEvent()
    internal object Expanded : BannerAdapterDelegateEvent()
    internal object Collapsed : BannerAdapterDelegateEvent()
    /**
     * As a data class, two Error events are equal when their CloudXError values are equal.
     */
    internal data class Error(val error: CloudXError) : BannerAdapterDelegateEvent()
}
