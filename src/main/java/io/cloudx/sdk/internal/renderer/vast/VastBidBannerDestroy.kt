/*
 * Releases the banner's media lease if one is held; otherwise nothing happens.
 */
package io.cloudx.sdk.internal.renderer.vast

internal fun VastBidBanner.closeMediaLease() {
    mediaLease?.close()
}
