/*
 * Abstract FrameLayout for banner and MREC ads. It combines view placement with load and
 * auto-refresh control, and the placement, custom data and extra parameters used in requests.
 */
package io.cloudx.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * A banner or MREC ad view, created by [CloudX.createBanner] / [CloudX.createMREC]. Add it to a
 * layout; with auto-refresh on (the ad unit's default) it loads and refreshes on the configured
 * interval by itself, otherwise [load] loads one ad.
 */
public abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {

    /**
     * Receives the revenue of the ads shown in this view; null means none.
     */
    public abstract var revenueListener: CloudXAdRevenueListener?

    public abstract fun setListener(listener: CloudXAdViewListener?)

    /** Loads an ad; only warns while auto-refresh runs, as the refresh loop loads then. */
    public abstract fun load()

    /**
     * Resumes the refresh loop that load defers to while it runs.
     */
    public abstract fun startAutoRefresh()

    /** Stops refreshing; the ad on screen stays. */
    public abstract fun stopAutoRefresh()

    /**
     * A null placement clears any value set earlier.
     */
    public abstract fun setPlacement(placement: String?)

    /**
     * A null value clears any custom data set earlier.
     */
    public abstract fun setCustomData(customData: String?)

    /** Sent with the auction requests. */
    public abstract fun setExtraParameter(key: String, value: Any?)
}
