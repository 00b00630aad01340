/*
 * Tells whether a banner delegate event is a Load or an Error.
 */
package io.cloudx.sdk.internal.ads.banner

internal fun BannerAdapterDelegateEvent.isLoadOrError(): Boolean =
    this is BannerAdapterDelegateEvent.Load || this is BannerAdapterDelegateEvent.Error
