package io.cloudx.sdk.internal.renderer.vast

/** Closes the ad's media lease, if one is held. */
internal fun VastFullscreenAd.releaseMediaLease() {
    // Reads the property once so the null check and close use the same lease.
    val lease = mediaLease
    if (lease != null) {
        lease.close()
    }
}
