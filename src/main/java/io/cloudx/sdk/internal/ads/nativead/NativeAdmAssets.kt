package io.cloudx.sdk.internal.ads.nativead

/**
 * Assets extracted from a native OpenRTB adm document.
 */
internal data class NativeAdmAssets(
    val title: String?,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?,
    val starRating: Double?,
    val iconUrl: String?,
    val mainImageUrl: String?,
    val linkUrl: String?,
)
