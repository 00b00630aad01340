// Stand-in mediator module for tests and local runs (not a real mediation platform): an app-side
// plug-in found by class name under io.cloudx.mediator.fixedprice, whose ads always "fill" at a
// fixed price.
package io.cloudx.mediator.fixedprice

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import io.cloudx.sdk.mediator.CloudXMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams
import io.cloudx.sdk.toCloudXError

/** Price (USD per impression) of every ad unless `mediatorExtras` sets `revenue`. */
const val DEFAULT_REVENUE_USD = 0.005

/** Network name the stand-in reports for its ads. */
const val NETWORK_NAME = "FixedPriceNetwork"

object MetadataProvider : CloudXMediatorMetadataProvider() {
    override val mediatorVersion: String = "1.0.0"
    override val mediatorSdkVersion: String = "1.0.0"
    override val minimumSdkVersion: String = "4.7.0"
    override val minimumSdkVersionCode: Int = 4_007_000
    override val mediatorApiVersion: Int = 1
}

object Initializer : CloudXMediatorInitializer() {
    override fun initialize(params: CloudXMediatorInitParams) {
        params.listener.onInitialized(Bundle.EMPTY)
    }
}

object InterstitialFactory : CloudXInterstitialMediatorFactory() {
    override fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator =
        FixedPriceInterstitial(params)
}

object RewardedFactory : CloudXRewardedMediatorFactory() {
    override fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator =
        FixedPriceRewarded(params)
}

/** One fixed-price ad of the stand-in network. */
private class FixedPriceAdInfo(
    override val adFormat: CloudXAdFormat,
    override val mediatorAdUnitId: String,
    override val revenue: Double,
    override val placement: String? = null,
) : CloudXMediatorAdInfo {
    override val networkName: String = NETWORK_NAME
    override val networkPlacement: String = "fixed-$mediatorAdUnitId"
    override val creativeId: String = "fixed-creative"
    override val revenuePrecision: String = "exact"
}

// Any number type: config JSON writes 5.0 as 5, which arrives in the Bundle as an Int.
@Suppress("DEPRECATION")
private fun CloudXMediatorParams.revenue(): Double =
    when (val value = serverExtras.get("revenue")) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    } ?: DEFAULT_REVENUE_USD

/**
 * Loads at once; a floor above the fixed price is a no-fill (as a real post-bid source would).
 * Returns the ad, or null after reporting the no-fill through [onNoFill].
 */
private fun loadFixed(
    format: CloudXAdFormat,
    adUnitId: String,
    revenue: Double,
    load: CloudXMediatorLoadParams,
    onNoFill: () -> Unit,
): FixedPriceAdInfo? {
    val floor = load.floor?.revenuePerImpressionUsd
    if (floor != null && floor >= revenue) {
        onNoFill()
        return null
    }
    return FixedPriceAdInfo(format, adUnitId, revenue)
}

private class FixedPriceInterstitial(private val params: CloudXInterstitialMediatorParams) : CloudXInterstitialMediator() {
    override var listener: CloudXInterstitialMediatorListener? = null
    private var ad: FixedPriceAdInfo? = null

    override fun load(params: CloudXMediatorLoadParams) {
        ad = loadFixed(CloudXAdFormat.INTERSTITIAL, this.params.adUnitId, this.params.revenue(), params) {
            listener?.onAdLoadFailed(CloudXErrorCode.MEDIATOR_NO_FILL.toCloudXError(), Bundle.EMPTY)
        }?.also { listener?.onAdLoaded(it, Bundle.EMPTY) }
    }

    override fun isAdReady(): Boolean = ad != null

    /**
     * Renders nothing and waits for no user: it fires displayed, impression, revenue paid and
     * hidden back to back within this call, whereas a real mediated fullscreen ad reports display
     * and hidden only as it appears on screen and is closed.
     */
    override fun show(params: CloudXMediatorShowParams) {
        val shown = ad?.let { FixedPriceAdInfo(it.adFormat, it.mediatorAdUnitId, it.revenue, params.placement) } ?: return
        ad = null
        listener?.run {
            onAdDisplayed(shown, Bundle.EMPTY)
            onAdImpression(shown, Bundle.EMPTY)
            onAdRevenuePaid(shown, Bundle.EMPTY)
            onAdHidden(shown, Bundle.EMPTY)
        }
    }

    override fun destroy() {
        ad = null
        listener = null
    }
}

private class FixedPriceRewarded(private val params: CloudXRewardedMediatorParams) : CloudXRewardedMediator() {
    override var listener: CloudXRewardedMediatorListener? = null
    private var ad: FixedPriceAdInfo? = null

    override fun load(params: CloudXMediatorLoadParams) {
        ad = loadFixed(CloudXAdFormat.REWARDED, this.params.adUnitId, this.params.revenue(), params) {
            listener?.onAdLoadFailed(CloudXErrorCode.MEDIATOR_NO_FILL.toCloudXError(), Bundle.EMPTY)
        }?.also { listener?.onAdLoaded(it, Bundle.EMPTY) }
    }

    override fun isAdReady(): Boolean = ad != null

    /**
     * Same as the interstitial show, with the one-coin reward granted before hidden and without
     * the user watching anything, unlike a real rewarded ad, which rewards only once the ad has
     * been seen.
     */
    override fun show(params: CloudXMediatorShowParams) {
        val shown = ad?.let { FixedPriceAdInfo(it.adFormat, it.mediatorAdUnitId, it.revenue, params.placement) } ?: return
        ad = null
        listener?.run {
            onAdDisplayed(shown, Bundle.EMPTY)
            onAdImpression(shown, Bundle.EMPTY)
            onAdRevenuePaid(shown, Bundle.EMPTY)
            onUserRewarded(shown, FixedReward, Bundle.EMPTY)
            onAdHidden(shown, Bundle.EMPTY)
        }
    }

    override fun destroy() {
        ad = null
        listener = null
    }
}

private object FixedReward : CloudXReward {
    override val amount: Int = 1
    override val label: String = "coin"
}
