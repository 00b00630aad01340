/*
 * Maps AdNetwork values to and from strings: the third-party SDK package prefix, the CloudX
 * adapter package, and the identifier used in bid requests, plus parsing a server-side name back
 * into an AdNetwork. Parsing strips a "_native" suffix first and falls back to Unknown built from
 * the untouched input. Each identifier that toBidRequestString produces is one that toAdNetwork
 * accepts, so known networks round-trip. Several input names collapse onto one network, though, so
 * parsing and serialising can change the string. The whens without an else must cover every
 * AdNetwork subtype to compile, so a new network needs a branch in each of them.
 */
package io.cloudx.sdk.internal

/**
 * Returns the root package of the network's own SDK, or null for Unknown. Some networks share a
 * root: AppLovin and AppLovinWaterfall both give "com.applovin", and GoogleWaterfall and
 * GoogleAdManager both give "com.google.android.gms.ads".
 */
internal fun AdNetwork.sdkPackagePrefix(): String? = when (this) {
    AdNetwork.Bigo -> "sg.bigo.ads"
    AdNetwork.Yandex -> "com.yandex.mobile.ads"
    AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
    AdNetwork.InMobi -> "com.inmobi"
    AdNetwork.Vungle -> "com.vungle.ads"
    AdNetwork.TaurusX -> "com.taurusx.tax"
    AdNetwork.CloudX -> "io.cloudx"
    AdNetwork.AppLovin -> "com.applovin"
    AdNetwork.AppLovinWaterfall -> "com.applovin"
    AdNetwork.BidMachine -> "io.bidmachine"
    is AdNetwork.Unknown -> null

    AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
    AdNetwork.LoopMe -> "com.loopme"
    AdNetwork.Moloco -> "com.moloco.sdk"
    AdNetwork.UnityAds -> "com.unity3d.ads"
    AdNetwork.Meta -> "com.facebook.ads"
    AdNetwork.Verve -> "net.pubnative.lite.sdk"
    AdNetwork.Magnite -> "com.magnite.sdk"
    AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"
    AdNetwork.Mintegral -> "com.mbridge.msdk"
    AdNetwork.Chartboost -> "com.chartboost.sdk"
    AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
    AdNetwork.PubMatic -> "com.pubmatic.sdk"
    AdNetwork.GoogleAdManager -> "com.google.android.gms.ads"
}

/**
 * The inner when picks a segment and the trailing let wraps it as "io.cloudx.adapter.<segment>.",
 * so Bigo gives "io.cloudx.adapter.bigo.". A null from Unknown or CloudX skips the let and stays
 * null.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? = when (this) {
    is AdNetwork.Unknown -> null
    AdNetwork.CloudX -> null // this is cloudx core, no additional adapter here
    AdNetwork.AppLovin -> "applovin"
    // Shares the applovin adapter package with AppLovin.
    AdNetwork.AppLovinWaterfall -> "applovin"
    AdNetwork.Bigo -> "bigo"
    AdNetwork.BidMachine -> "bidmachine"
    AdNetwork.InMobi -> "inmobi"
    AdNetwork.Pangle -> "pangle"
    AdNetwork.Vungle -> "vungle"
    AdNetwork.Yandex -> "yandex"
    AdNetwork.TaurusX -> "taurusx"

    AdNetwork.DigitalTurbine -> "digitalturbine"
    AdNetwork.LoopMe -> "loopme"
    AdNetwork.Moloco -> "moloco"
    AdNetwork.UnityAds -> "unityads"
    AdNetwork.Meta -> "meta"
    AdNetwork.Verve -> "verve"
    AdNetwork.Magnite -> "magnite"
    AdNetwork.GoogleWaterfall -> "googlewaterfall"
    // GoogleAdManager uses the same adapter package as GoogleWaterfall.
    AdNetwork.GoogleAdManager -> "googlewaterfall"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.Chartboost -> "chartboost"
    AdNetwork.MobileFuse -> "mobilefuse"
    AdNetwork.PubMatic -> "pubmatic"
}?.let { "io.cloudx.adapter.$it." } // convert to package name

// Converts a String to an AdNetwork (or Unknown if not found).
internal fun String.toAdNetwork(): AdNetwork {
    // Only one trailing "_native" is removed, so "meta_native" becomes "meta" and maps to Meta.
    // Matching is case-sensitive, which is why some networks list two spellings. A spelling not
    // listed, such as "unityads", falls through to Unknown.
    val noNative = removeSuffix("_native")
    return when (noNative) {
        "cloudx", "cloudxdirect" -> AdNetwork.CloudX
        "applovin" -> AdNetwork.AppLovin
        "applovinWaterfall" -> AdNetwork.AppLovinWaterfall
        "bidmachine", "bidMachine" -> AdNetwork.BidMachine
        "bigo" -> AdNetwork.Bigo
        "pangle" -> AdNetwork.Pangle
        "inmobi" -> AdNetwork.InMobi
        "vungle" -> AdNetwork.Vungle
        "yandex" -> AdNetwork.Yandex
        "taurusx" -> AdNetwork.TaurusX
        "testbidder" -> AdNetwork.CloudX

        "digitalTurbine", "digitalturbine" -> AdNetwork.DigitalTurbine
        "loopme", "loopMe" -> AdNetwork.LoopMe
        "moloco" -> AdNetwork.Moloco
        "unityAds" -> AdNetwork.UnityAds
        "meta" -> AdNetwork.Meta
        "verve" -> AdNetwork.Verve
        "magnite" -> AdNetwork.Magnite
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "googleAdManager" -> AdNetwork.GoogleAdManager
        "mintegral" -> AdNetwork.Mintegral
        "chartboost" -> AdNetwork.Chartboost
        "mobilefuse", "mobileFuse" -> AdNetwork.MobileFuse
        "pubmatic", "pubMatic" -> AdNetwork.PubMatic
        else -> {
            // Handling other known dot-separated formats
            when {
                // The prefix test runs on the stripped string, so "cloudxdirect.x_native" still
                // maps to CloudX. Any other unmatched input becomes Unknown built from the
                // original string, with its suffix kept.
                noNative.startsWith("cloudxdirect.") -> AdNetwork.CloudX
                else -> AdNetwork.Unknown(this)
            }
        }
    }
}

// Converts an AdNetwork to the string identifier used in bid requests.
internal fun AdNetwork.toBidRequestString(): String {
    // An Unknown network returns its own name, so unrecognised networks pass through to bid
    // requests.
    return when (this) {
        is AdNetwork.Unknown -> this.name
        AdNetwork.AppLovin -> "applovin"
        AdNetwork.AppLovinWaterfall -> "applovinWaterfall"
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Bigo -> "bigo"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        AdNetwork.TaurusX -> "taurusx"
        // CloudX always serialises as "cloudx", even when it was parsed from "cloudxdirect" or
        // "testbidder".
        AdNetwork.CloudX -> "cloudx"


        AdNetwork.DigitalTurbine -> "digitalTurbine"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.UnityAds -> "unityAds"
        AdNetwork.Meta -> "meta"
        AdNetwork.Verve -> "verve"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.GoogleWaterfall -> "googleWaterfall"
        AdNetwork.GoogleAdManager -> "googleAdManager"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.PubMatic -> "pubmatic"
    }
}
