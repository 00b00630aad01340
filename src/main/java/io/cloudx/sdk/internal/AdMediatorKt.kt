/*
 * Maps each mediator to its lowercase config-request token; the exhaustive when over the sealed
 * class means any new mediator must be given a token here.
 */
package io.cloudx.sdk.internal

internal fun AdMediator.toConfigRequestString(): String = when (this) {
    AdMediator.AppLovin -> "applovin"
    AdMediator.LevelPlay -> "levelplay"
    AdMediator.AdMob -> "admob"
    AdMediator.GoogleAdManager -> "gam"
    AdMediator.TopOn -> "topon"
    AdMediator.HyperBid -> "hyperbid"
    AdMediator.FairBid -> "fairbid"
    AdMediator.Appodeal -> "appodeal"
    AdMediator.TradPlus -> "tradplus"
    AdMediator.Yandex -> "yandex"
    AdMediator.PubMatic -> "pubmatic"
}
