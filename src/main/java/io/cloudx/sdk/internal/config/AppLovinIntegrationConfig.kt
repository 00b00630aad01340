/*
 * Decides how AppLovin is set up from a Config and reads its auction placements.
 * appLovinInitializationConfig checks whether AppLovin is an auction bidder and whether any ad
 * unit's load plan names it as a mediator. It then drops the bidder or the mediator to match.
 * diagnostics turns the resulting flag into messages. appLovinAuctionPlacements reads placement
 * bundles from the AppLovin bidder's initData and keeps interstitial ones whose ad unit id is
 * unambiguous.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import java.util.Locale

private const val APPLOVIN = "applovin"

private const val PLACEMENTS = "appLovinPlacements"
private const val TYPE = "type"
private const val AD_UNIT_ID = "adUnitId"
private const val FORMAT = "format"
private const val INTERSTITIAL = "interstitial"

private val CANONICAL_FORMATS = setOf("banner", "mrec", "interstitial", "rewarded", "app_open", "native")

internal fun Config.appLovinInitializationConfig(): AppLovinInitializationConfig {
    val hasAuction = bidders.containsKey(AdNetwork.AppLovin)
    val hasOrchestrator = adUnits.values.any { placement ->
        placement.loadPlan?.referencesAppLovin() == true
    }
    // When AppLovin is both a bidder and used by a load plan, the bidder is removed and every
    // mediator is kept.
    val hasConflict = hasAuction && hasOrchestrator
    // When AppLovin is only a bidder, mediators named applovin (any case) are removed because no
    // load plan refers to them.
    val filteredMediators = if (hasAuction && !hasConflict) {
        mediators.filterNot { it.mediatorName.equals(APPLOVIN, ignoreCase = true) }
    } else {
        mediators
    }
    // The suppression flag is true only when no load plan refers to AppLovin and a mediator was
    // actually removed.
    return AppLovinInitializationConfig(
        bidders = if (hasConflict) bidders - AdNetwork.AppLovin else bidders,
        mediators = filteredMediators,
        hasAppLovinModeConflict = hasConflict,
        suppressedUnreferencedOrchestratorMediator =
            hasAuction && !hasOrchestrator && filteredMediators.size != mediators.size,
    )
}

internal fun AppLovinInitializationConfig.diagnostics(): List<String> = buildList {
    if (suppressedUnreferencedOrchestratorMediator) {
        add("AppLovin Auction configuration suppressed the unreferenced Orchestrator mediator")
    }
}

internal fun Config.appLovinAuctionPlacements(): Set<AppLovinAuctionPlacement> {
    val placements = bidders[AdNetwork.AppLovin]
        ?.initData
        ?.appLovinPlacementBundles()
        .orEmpty()
        .mapNotNull { bundle ->
            runCatching {
                // If reading a bundle throws, only that entry is dropped.
                val type = bundle.getString(TYPE)?.trim()
                // A missing type is null, which fails the comparison, so the bundle is skipped.
                if (!type.equals(APPLOVIN, ignoreCase = true)) return@mapNotNull null
                val adUnitId = bundle.getString(AD_UNIT_ID)?.trim().orEmpty()
                val format = bundle.getString(FORMAT)?.trim()?.lowercase(Locale.US)
                // Example: format " Interstitial " with adUnitId "abc" becomes ("interstitial",
                // "abc"). A missing format becomes null, which is not in the set.
                if (format !in CANONICAL_FORMATS || adUnitId.isEmpty()) null else format to adUnitId
            }.getOrNull()
        }
        .distinct()
    // Ad unit ids declared with more than one format are ambiguous and skipped.
    val duplicateKeys = placements
        .groupBy { (_, adUnitId) -> adUnitId }
        .filterValues { rows -> rows.map { (format, _) -> format }.distinct().size > 1 }
        .keys
    // Example: if "x" appears as both banner and interstitial, it is dropped. The linked set keeps
    // the input order.
    return placements
        .mapNotNullTo(linkedSetOf()) { (format, adUnitId) ->
            if (format == INTERSTITIAL && adUnitId !in duplicateKeys) {
                AppLovinAuctionPlacement(AdType.Interstitial, adUnitId)
            } else {
                null
            }
        }
}

/**
 * A null postBid compares as false.
 */
private fun Config.LoadPlan.referencesAppLovin(): Boolean =
    groups.any { group ->
        group.mediators.any { it.mediatorName.equals(APPLOVIN, ignoreCase = true) }
    } || postBid?.mediatorName.equals(APPLOVIN, ignoreCase = true)

/**
 * A missing key or a failed read yields an empty list.
 */
@Suppress("DEPRECATION")
private fun Bundle.appLovinPlacementBundles(): List<Bundle> =
    runCatching { getParcelableArrayList<Bundle>(PLACEMENTS) }.getOrNull().orEmpty()
