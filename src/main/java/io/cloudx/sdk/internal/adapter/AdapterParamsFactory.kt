/*
 * Builds the parameter objects handed to network adapters for initialization, bid extras, privacy,
 * each ad format, loading and showing, and exposes them only through the public adapter
 * interfaces. Each method passes its arguments through in order and adds a CloudXLogger. Init,
 * bid-extras and privacy params get a logger made by component alone. Ad view, interstitial, app
 * open, rewarded and native params get one made from both component and ad unit id. The explicit
 * casts fix each method's inferred return type to the interface, so callers never depend on the
 * Impl classes.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

internal object AdapterParamsFactory {
    /**
     * The logger is keyed by component alone, and testMode is handed to the adapter unchanged.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String,
    ) = InitParamsImpl(
        context,
        serverExtras,
        testMode,
        listener,
        CXLogger.forComponent(component)
    ) as CloudXAdapterInitParams

    /**
     * Although adUnitId is available here, the logger is still made with forComponent, unlike the
     * per-format factories below, which use forAdUnit.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String,
    ) = BidExtrasParamsImpl(
        context,
        adUnitId,
        adFormat,
        serverExtras,
        listener,
        CXLogger.forComponent(component)
    ) as CloudXAdapterBidExtrasParams

    /**
     * The privacy settings are wrapped together with the context and a component logger; no ad
     * unit is attached.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String,
    ) = PrivacyParamsImpl(
        context,
        settings,
        CXLogger.forComponent(component)
    ) as CloudXAdapterPrivacyParams

    /**
     * For example, component "Banner" with adUnitId "u1" gives a logger from
     * CXLogger.forAdUnit("Banner", "u1"). The adViewSize is passed between localExtras and
     * listener, matching the order of the AdViewParamsImpl constructor.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String
    ) = AdViewParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        adViewSize,
        listener,
        CXLogger.forAdUnit(component, adUnitId)
    ) as CloudXAdViewAdapterParams

    /**
     * This has the same argument shape as createAppOpenParams and createNativeParams; only the
     * listener type and the resulting interface differ.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        component: String
    ) = InterstitialParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId)
    ) as CloudXInterstitialAdapterParams

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        component: String
    ) = AppOpenParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId)
    ) as CloudXAppOpenAdapterParams

    /**
     * This is the only factory here that takes a CloudXReward, which is passed ahead of the
     * listener to RewardedParamsImpl.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String
    ) = RewardedParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        reward,
        listener,
        CXLogger.forAdUnit(component, adUnitId)
    ) as CloudXRewardedAdapterParams

    /**
     * LoadParamsImpl is referenced without a constructor call, so it is an object and every call
     * returns the same instance.
     */
    fun createLoadParams() = LoadParamsImpl as CloudXAdapterLoadParams

    /**
     * Each call wraps the given Activity in a new ShowParamsImpl; it carries no logger or ad unit.
     */
    fun createShowParams(activity: Activity) = ShowParamsImpl(activity) as CloudXAdapterShowParams

    /**
     * Unlike the ad view params, the native params carry no size: just adm, extras, listener and
     * an ad-unit logger.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        component: String
    ) = NativeParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId)
    ) as CloudXNativeAdAdapterParams
}
