package io.cloudx.sdk.internal.ads.banner

import android.view.View

/** Receives banner views as they are added and removed. */
interface CXAdViewContainer {
    /**
     * Called with a banner view when it is added; onRemove receives the view being removed.
     */
    fun onAdd(bannerView: View)
    fun onRemove(bannerView: View)
}
