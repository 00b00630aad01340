/*
 * Defines a closed set of mediation platforms, each a singleton carrying its display name. The
 * companion's entries list holds all eleven in declaration order and is built once on first
 * access.
 */
package io.cloudx.sdk.internal

/**
 * Represents supported ad mediation platforms.
 */
sealed class AdMediator(val mediatorName: String) {
    data object AppLovin : AdMediator("AppLovin")
    data object LevelPlay : AdMediator("LevelPlay")
    data object AdMob : AdMediator("AdMob")
    /**
     * This display name contains spaces, unlike the others; the config request uses the separate
     * short token "gam".
     */
    data object GoogleAdManager : AdMediator("Google Ad Manager")
    data object TopOn : AdMediator("TopOn")
    data object HyperBid : AdMediator("HyperBid")
    data object FairBid : AdMediator("FairBid")
    data object Appodeal : AdMediator("Appodeal")
    data object TradPlus : AdMediator("TradPlus")
    data object Yandex : AdMediator("Yandex")
    data object PubMatic : AdMediator("PubMatic")

    companion object {
        /** All supported mediator values. */
        val entries: List<AdMediator> by lazy { listOf(AppLovin, LevelPlay, AdMob, GoogleAdManager, TopOn, HyperBid, FairBid, Appodeal, TradPlus, Yandex, PubMatic) }
    }
}
