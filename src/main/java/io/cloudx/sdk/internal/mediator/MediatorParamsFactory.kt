/*
 * Builds the parameter objects handed to mediators for init, privacy, per-format setup, load and
 * show, returning them only through the mediator interface types. Init and privacy params get a
 * logger scoped to a component name. Interstitial, rewarded, ad view and native params get a
 * logger scoped to both the name and the ad unit id. Load and show params carry no logger, only
 * floor, placement, custom data and, for show, the activity.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/**
 * Holds no state: each method builds a new object from its arguments alone, so calls can come in
 * any order.
 */
internal object MediatorParamsFactory {
    /**
     * The logger is scoped by the component name alone, while the test mode flag and the listener
     * are passed through as given.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams =
        InitParams(
            context = context,
            serverExtras = serverExtras,
            testMode = testMode,
            listener = listener,
            logger = CXLogger.forComponent(component),
        )

    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams =
        PrivacyParams(
            context = context,
            settings = settings,
            logger = CXLogger.forComponent(component),
        )

    /**
     * Interstitial and rewarded params are built the same way, with a logger keyed by component
     * and ad unit id.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams =
        InterstitialParams(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            logger = CXLogger.forAdUnit(component, adUnitId),
        )

    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams =
        RewardedParams(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            logger = CXLogger.forAdUnit(component, adUnitId),
        )

    /**
     * The mediatorExtras bundle reaches the mediator under the serverExtras field, and the name
     * argument becomes the logger's component.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        cloudXAdViewSize: CloudXAdViewSize,
        mediatorExtras: Bundle,
        name: String,
    ): CloudXAdViewMediatorParams =
        AdViewParams(
            context = context,
            adUnitId = adUnitId,
            adViewSize = cloudXAdViewSize,
            serverExtras = mediatorExtras,
            logger = CXLogger.forAdUnit(name, adUnitId),
        )

    fun createNativeParams(
        context: Context,
        adUnitId: String,
        mediatorExtras: Bundle,
        name: String,
    ): CloudXNativeAdMediatorParams =
        NativeParams(
            context = context,
            adUnitId = adUnitId,
            serverExtras = mediatorExtras,
            logger = CXLogger.forAdUnit(name, adUnitId),
        )

    /**
     * Floor, placement and custom data may each be null, and they are passed by position, so their
     * order must match the AdViewLoadParams constructor.
     */
    fun createAdViewLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXAdViewMediatorLoadParams = AdViewLoadParams(floor, placement, customData)

    fun createNativeLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXNativeAdMediatorLoadParams = NativeLoadParams(floor, placement, customData)

    /**
     * With no floor given, the load params carry a null winningFloor.
     */
    fun createLoadParams(
        floor: CloudXMediatorFloor? = null,
    ): CloudXMediatorLoadParams =
        LoadParams(
            winningFloor = floor,
        )

    /**
     * Takes an Activity rather than a Context and builds no logger, unlike the creation factories
     * above.
     */
    fun createShowParams(
        activity: Activity,
        placement: String?,
        customData: String?,
    ): CloudXMediatorShowParams =
        ShowParams(
            activity = activity,
            placement = placement,
            customData = customData,
        )
}
