package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

/**
 * [AdWrapper] whose fill may be deposited into the warm-ad-cache inventory when [isTransferable] is true.
 */
internal interface TransferableFillWrapper : AdWrapper {
    /** True when this wrapper's fill may be deposited into the warm-ad-cache inventory. */
    val isTransferable: Boolean get() = false

    /** True once an impression has fired on this wrapper. */
    val didFireImpression: Boolean get() = false

    /** Snapshot of the current [CloudXAd]; only valid when [isTransferable] is true. */
    val currentAdSnapshot: CloudXAd
        get() = error("currentAdSnapshot invoked on a wrapper that is not transferable \u2014 this should be unreachable, since isTransferable() gates deposit into the warm-ad-cache inventory.")

    /** Records that this wrapper was destroyed for the given [reason]. */
    fun trackDestroyed(reason: String) {}

    /** View / Activity context, or null when not applicable. */
    val viewContext: Context? get() = null

    /** True once this wrapper has been destroyed. */
    val isDestroyed: Boolean get() = false

    /** Pauses rendering. */
    fun suspendRendering() {}

    /** Resumes rendering paused by [suspendRendering]. */
    fun resumeRendering() {}

    /** Bid payload; empty by default. */
    val bidPayload: String get() = ""
}
