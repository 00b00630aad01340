package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.initialization.AdapterMetadata

private const val SUPPORTED_AD_FORMATS = "supportedAdFormats"

/**
 * Returns the ad formats the adapter declares support for via its
 * [AdapterMetadata.extras] `supportedAdFormats` array.
 */
internal fun AdapterMetadata.declaredFormats(): Set<AdType> =
    extras.getStringArrayList(SUPPORTED_AD_FORMATS)
        .orEmpty()
        .mapNotNullTo(linkedSetOf(), String::toDeclaredAdTypeOrNull)

/**
 * Matching is on exact enum constant names, so case or spelling differences map to null.
 */
private fun String.toDeclaredAdTypeOrNull(): AdType? = when (this) {
    CloudXAdapterAdFormat.BANNER.name -> AdType.AdView.Banner
    CloudXAdapterAdFormat.MREC.name -> AdType.AdView.MREC
    CloudXAdapterAdFormat.INTERSTITIAL.name -> AdType.Interstitial
    CloudXAdapterAdFormat.REWARDED.name -> AdType.Rewarded
    CloudXAdapterAdFormat.APP_OPEN.name -> AdType.AppOpen
    // All native variants map to the single native ad type.
    CloudXAdapterAdFormat.NATIVE.name,
    CloudXAdapterAdFormat.NATIVE_BANNER.name,
    CloudXAdapterAdFormat.NATIVE_MREC.name,
    CloudXAdapterAdFormat.NATIVE_REEL.name,
    -> AdType.Native

    else -> null
}
