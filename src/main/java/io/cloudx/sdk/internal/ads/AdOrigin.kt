/*
 * Tags each LoadedAd with the path that produced it.
 */
package io.cloudx.sdk.internal.ads

/** Where a loaded ad came from: the SDK's own auction or an external mediator. */
internal enum class AdOrigin {
    CLOUDX_AUCTION,
    EXTERNAL_MEDIATOR,
}
