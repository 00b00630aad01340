/*
 * Maps configuration placements to ad types and checks that a named placement exists in the config
 * with the ad type the caller asked for. Each validate function looks up the name in placements
 * and passes the result to createPlacementError. It casts or unwraps the placement only when no
 * error comes back. The error builder checks for a missing name first, then for a type mismatch
 * found by comparing toAdType with the expected type.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.Result

/**
 * Converts a config placement to its AdType; null for native placements with an unknown template
 */
internal fun Config.Placement.toAdType(): AdType? {
    return when (this) {
        is Config.Placement.MREC -> AdType.Banner.MREC
        is Config.Placement.Banner -> AdType.Banner.Standard
        is Config.Placement.Interstitial -> AdType.Interstitial
        is Config.Placement.Rewarded -> AdType.Rewarded
        is Config.Placement.Native -> when (templateType) {
            Config.Placement.Native.TemplateType.Medium -> AdType.Native.Medium
            Config.Placement.Native.TemplateType.Small -> AdType.Native.Small
            is Config.Placement.Native.TemplateType.Unknown -> null
        }
    }
}

/**
 * Validates an Interstitial placement from the configuration
 */
internal fun Config.validateInterstitialPlacement(placementName: String): Result<Config.Placement.Interstitial, CloudXError> {
    val foundPlacement = placements[placementName]
    val error = createPlacementError(placementName, foundPlacement, AdType.Interstitial)
    
    return if (error != null) {
        Result.Failure(error)
    } else {
        // The cast holds because an error is absent only when toAdType returned
        // AdType.Interstitial, and only the Interstitial branch of toAdType produces that value.
        Result.Success(foundPlacement as Config.Placement.Interstitial)
    }
}

/**
 * Validates a Rewarded placement from the configuration
 */
internal fun Config.validateRewardedPlacement(placementName: String): Result<Config.Placement.Rewarded, CloudXError> {
    val foundPlacement = placements[placementName]
    val error = createPlacementError(placementName, foundPlacement, AdType.Rewarded)
    
    return if (error != null) {
        Result.Failure(error)
    } else {
        Result.Success(foundPlacement as Config.Placement.Rewarded)
    }
}

/**
 * Validates a Banner/MREC placement from the configuration
 */
internal fun Config.validateBannerPlacement(placementName: String, expectedAdType: AdType): Result<Config.Placement, CloudXError> {
    val foundPlacement = placements[placementName]
    val error = createPlacementError(placementName, foundPlacement, expectedAdType)
    
    return if (error != null) {
        Result.Failure(error)
    } else {
        // The placement cannot be null here, because a null placement always yields the not-found
        // error. The result keeps the base Placement type, so it is an MREC or a Banner depending
        // on expectedAdType.
        Result.Success(foundPlacement!!)
    }
}

/**
 * Creates a CloudXError for placement validation failures
 */
private fun Config.createPlacementError(
    placementName: String, 
    foundPlacement: Config.Placement?, 
    expectedAdType: AdType
): CloudXError? {
    return when {
        foundPlacement == null -> {
            // Lists every configured key, separated by commas; for example, keys "a" and "b" give
            // "[a, b]", and an empty config gives "[]".
            val availablePlacements = placements.keys.joinToString(", ")
            CloudXErrorCode.INVALID_PLACEMENT.toCloudXError(
                "Placement '${placementName}' not found in SDK configuration. Available placements: [$availablePlacements]."
            )
        }
        
        // toAdType is null for native placements with an Unknown template, and null never equals a
        // non-null expectedAdType, so such placements fail here and report their actual type as
        // "Unknown".
        foundPlacement.toAdType() != expectedAdType -> {
            CloudXErrorCode.INVALID_PLACEMENT.toCloudXError(
                "Placement '${placementName}' exists but has wrong ad type. Requested: ${expectedAdType::class.java.simpleName}, Actual: ${foundPlacement.toAdType()?.let { it::class.java.simpleName } ?: "Unknown"}."
            )
        }
        
        else -> null
    }
}
