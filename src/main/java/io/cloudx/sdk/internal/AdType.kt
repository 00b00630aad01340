/*
 * Defines the closed set of ad types, each with a string name. Banner and MREC form an AdView
 * subgroup that also carries a view size.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

// Internal sealed class representing the ad types used in the SDK
internal sealed class AdType(val name: String) {
    sealed class AdView(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Banner : AdView(CloudXAdViewSize.Standard, "banner")
        data object MREC : AdView(CloudXAdViewSize.MREC, "mrec")
    }

    data object Interstitial : AdType("interstitial")
    data object Rewarded : AdType("rewarded")

    data object Native : AdType("native")

    data object AppOpen : AdType("app_open")
}
