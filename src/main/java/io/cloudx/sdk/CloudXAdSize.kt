package io.cloudx.sdk

import kotlin.jvm.JvmField

/**
 * Inline ad size in dp, used to place an inline (non-fullview) ad.
 */
data class CloudXAdSize(
    val widthDp: Int,
    val heightDp: Int,
) {
    /**
     * ZERO is the fallback size for any format without an intrinsic inline size.
     */
    companion object {
        @JvmField
        val ZERO: CloudXAdSize = CloudXAdSize(0, 0)
    }
}
