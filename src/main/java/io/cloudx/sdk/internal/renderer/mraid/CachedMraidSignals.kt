package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * Caches the last-known viewability and exposure values so they can be
 * emitted once the MRAID bridge is ready.
 */
internal class CachedMraidSignals {

    /** Last-known viewability state, or `null` if never emitted. */
    var lastViewability: Boolean? = null

    /** Last-known exposure snapshot, or `null` if never emitted. */
    var lastExposure: ViewExposure? = null

    /** Reset cached state. */
    fun reset() {
        // Both values return to null so a fresh bridge receives nothing stale.
        lastViewability = null
        lastExposure = null
    }
}
