package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Adapter-layer callback for when the ad view becomes visible in its container.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewForegroundListener {

    /**
     * Called when the ad view is visible in its container.
     */
    fun onVisibleInAdViewContainer()
}
