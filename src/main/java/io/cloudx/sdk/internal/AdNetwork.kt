/*
 * Gives each supported ad network a fixed identifier, with the display text passed to the sealed
 * constructor as networkName and a compact, space-free form returned by toString. Known networks
 * are singleton data objects, while Unknown wraps any other name so that values outside the known
 * set can still be held. The companion's entries gathers the known objects into one list.
 */
package io.cloudx.sdk.internal

/**
 * Representation of supported ad networks.
 *
 * Each object or class provides a strongly-typed identifier for the ad network
 * as well as a human-readable [networkName].
 *
 * The sealed class hierarchy allows for exhaustive `when` expressions while
 * still providing a special [Unknown] case for networks not listed here.
 */
internal sealed class AdNetwork(val networkName: String) {

    /**
     * Because each known network is a data object, equality is identity, and a `when` over
     * AdNetwork is exhaustive once it covers these objects and Unknown.
     */
    data object AppLovin : AdNetwork("AppLovin") {
        override fun toString() = "AppLovin"
    }

    /**
     * AppLovin's waterfall demand, bid as its own network next to the AppLovin bidder.
     */
    data object AppLovinWaterfall : AdNetwork("AppLovin Waterfall") {
        override fun toString() = "AppLovinWaterfall"
    }

    data object BidMachine : AdNetwork("BidMachine") {
        override fun toString() = "BidMachine"
    }

    /**
     * networkName and toString can differ: here networkName is "Bigo Ads" but toString gives
     * "Bigo". Code that needs the display text must read networkName rather than rely on string
     * conversion.
     */
    data object Bigo : AdNetwork("Bigo Ads") {
        override fun toString() = "Bigo"
    }

    data object Chartboost : AdNetwork("Chartboost") {
        override fun toString() = "Chartboost"
    }

    data object CloudX : AdNetwork("CloudX") {
        override fun toString() = "CloudX"
    }

    data object DigitalTurbine : AdNetwork("Digital Turbine") {
        override fun toString() = "DigitalTurbine"
    }

    data object GoogleAdManager : AdNetwork("Google Ad Manager") {
        override fun toString() = "GoogleAdManager"
    }

    data object GoogleWaterfall : AdNetwork("Google Waterfall") {
        override fun toString() = "GoogleWaterfall"
    }

    data object InMobi : AdNetwork("InMobi") {
        override fun toString() = "InMobi"
    }

    data object LoopMe : AdNetwork("LoopMe") {
        override fun toString() = "LoopMe"
    }

    data object Magnite : AdNetwork("Magnite") {
        override fun toString() = "Magnite"
    }

    data object Meta : AdNetwork("Meta") {
        override fun toString() = "Meta"
    }

    data object Mintegral : AdNetwork("Mintegral") {
        override fun toString() = "Mintegral"
    }

    data object MobileFuse : AdNetwork("MobileFuse") {
        override fun toString() = "MobileFuse"
    }

    data object Moloco : AdNetwork("Moloco") {
        override fun toString() = "Moloco"
    }

    data object Pangle : AdNetwork("Pangle") {
        override fun toString() = "Pangle"
    }

    data object PubMatic : AdNetwork("PubMatic") {
        override fun toString() = "PubMatic"
    }

    data object TaurusX : AdNetwork("TaurusX") {
        override fun toString() = "TaurusX"
    }

    data object UnityAds : AdNetwork("Unity Ads") {
        override fun toString() = "UnityAds"
    }

    /**
     * The given name serves as both networkName and the data-class equality key, so Unknown("X")
     * equals another Unknown("X"). toString of Unknown("X") gives "Unknown(name=X)".
     */
    data class Unknown(val name: String) : AdNetwork(name) {
        override fun toString() = "Unknown(name=$name)"
    }

    data object Verve : AdNetwork("Verve") {
        override fun toString() = "Verve"
    }

    data object Vungle : AdNetwork("Vungle") {
        override fun toString() = "Vungle"
    }

    data object Yandex : AdNetwork("Yandex") {
        override fun toString() = "Yandex"
    }

    companion object {
        /**
         * Returns the list of known ad network objects.
         */
        val entries: List<AdNetwork> by lazy {
            // Holds only the data objects, in alphabetical order. Unknown is absent because it
            // needs a name. A new object must be added here by hand, since the compiler checks
            // `when` coverage but not this list. The lazy delegate builds the list once, on first
            // read.
            listOf(
                AppLovin,
                AppLovinWaterfall,
                BidMachine,
                Bigo,
                Chartboost,
                CloudX,
                DigitalTurbine,
                GoogleAdManager,
                GoogleWaterfall,
                InMobi,
                LoopMe,
                Magnite,
                Meta,
                Mintegral,
                MobileFuse,
                Moloco,
                Pangle,
                PubMatic,
                TaurusX,
                UnityAds,
                Verve,
                Vungle,
                Yandex,
            )
        }
    }
}
