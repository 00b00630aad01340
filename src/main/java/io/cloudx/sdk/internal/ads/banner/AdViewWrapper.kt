/*
 * Describes a banner ad wrapper that emits events, reports refresh suspension to an optional
 * listener, and can be attached to or rebound onto a container.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.TransferableFillWrapper

import kotlinx.coroutines.flow.SharedFlow

internal interface AdViewWrapper : TransferableFillWrapper {
    val suspendsRefreshWhileDisplayed: Boolean
    val event: SharedFlow<AdViewWrapperEvent>
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)
    fun attachToAdViewContainer()
    fun rebindAdViewContainer(adViewContainer: CXAdViewContainer)
    /** The attached view became visible in its container. */
    fun onVisibleInAdViewContainer()
}
