/*
 * Checks that an ad unit id from the config names a unit of the requested format and returns that
 * unit as a CXResult. validateAdUnit does the lookup and the type check. Each per-format wrapper
 * calls it with a fixed AdType and casts the result to the subtype that AdType's success branch is
 * checked against.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Looks up [adUnitId] in the config and checks that its unit is of [adType]; a missing unit or a
 * unit of another format fails with INVALID_AD_UNIT.
 */
internal fun Config.validateAdUnit(adUnitId: String, adType: AdType): CXResult<Config.AdUnit> {
    // The failure message lists every configured ad unit id, for example "[]" when the config has
    // none.
    val adUnit = adUnits[adUnitId]
        ?: return CloudXErrorCode.INVALID_AD_UNIT.toFailure(
            "Ad unit '$adUnitId' not found in SDK configuration. Available ad units: [${adUnits.keys.joinToString(", ")}]."
        )
    // Used as an expression without else, so this when must cover every AdType, and each AdType
    // maps to exactly one AdUnit subtype.
    val matches = when (adType) {
        AdType.AdView.Banner -> adUnit is Config.AdUnit.AdView.Banner
        AdType.AdView.MREC -> adUnit is Config.AdUnit.AdView.MREC
        AdType.Interstitial -> adUnit is Config.AdUnit.Interstitial
        AdType.Rewarded -> adUnit is Config.AdUnit.Rewarded
        AdType.Native -> adUnit is Config.AdUnit.Native
        AdType.AppOpen -> adUnit is Config.AdUnit.AppOpen
    }
    return if (matches) {
        CXResult.Success(adUnit)
    } else {
        // Reached when the id exists but its unit has another format; Actual names the unit's
        // runtime class.
        CloudXErrorCode.INVALID_AD_UNIT.toFailure(
            "Ad unit '$adUnitId' exists but has wrong ad type. Requested: ${adType.name}, Actual: ${adUnit::class.java.simpleName}."
        )
    }
}

/** Validates a native ad unit. */
@Suppress("UNCHECKED_CAST")
internal fun validateNativeAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Native> =
    config.validateAdUnit(adUnitId, AdType.Native) as CXResult<Config.AdUnit.Native>

/** Validates an app-open ad unit. */
@Suppress("UNCHECKED_CAST")
internal fun validateAppOpenAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.AppOpen> =
    config.validateAdUnit(adUnitId, AdType.AppOpen) as CXResult<Config.AdUnit.AppOpen>

/** Validates a rewarded ad unit. */
@Suppress("UNCHECKED_CAST")
internal fun validateRewardedAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Rewarded> =
    config.validateAdUnit(adUnitId, AdType.Rewarded) as CXResult<Config.AdUnit.Rewarded>

/** Validates an interstitial ad unit. */
@Suppress("UNCHECKED_CAST")
internal fun validateInterstitialAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Interstitial> =
    config.validateAdUnit(adUnitId, AdType.Interstitial) as CXResult<Config.AdUnit.Interstitial>
