/*
 * Turns a winning bid into a loaded banner ad. It reads the current placement and custom data,
 * derives the ad description and a lifecycle tracker from the bid context, and passes both to an
 * AdViewAdapterWrapper. The adapter itself is not built here: the wrapper gets a lambda that asks
 * the factory for one once the wrapper supplies its own listener. The returned LoadedAd pairs that
 * wrapper with the same ad description.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.renderer.CreativeType

/**
 * Loads AdView (banner) ads from the bid context.
 */
internal class AdViewAdLoader(
    private val placementProvider: () -> String?,
    private val customDataProvider: () -> String?,
    private val adType: AdType,
    private val factory: AdViewManagerFactory,
    private val adViewContainer: CXAdViewContainer,
    private val context: Context,
    private val adViewSize: CloudXAdViewSize,
    private val adUnit: Config.AdUnit.AdView,
) {
    suspend fun load(bidContext: BidContext): LoadedAd<AdViewWrapper> {

        // Both providers are called on every load, so each load sees the placement and custom data
        // current at that moment.
        val placement = placementProvider()
        val customData = customDataProvider()
        val bid = bidContext.bid
        val isClearForGeneratedBid =
            bid.adNetwork == AdNetwork.CloudX && bid.creativeType == CreativeType.NATIVE
        // isClear sets whether display starts on attach. A CloudX bid with a NATIVE creative gives
        // false, any other CloudX bid gives true, and a bid from another network gives false only
        // when its markup type is Native.
        val isClear = when {
            isClearForGeneratedBid -> false
            bid.adNetwork == AdNetwork.CloudX -> true
            else -> bid.mtype != OpenRtbMarkupType.Native
        }

        val ad = bidContext.toCloudXAd(
            adType.toCloudXAdFormat(),
            placement,
        )

        val adLifecycleTracker = AdLifecycleTracker(
            context = bidContext.toAdLifecycleTrackingContext(),
            sessionMetricsTracker = factory.sessionMetricsTracker,
            eventTelemetryTracker = factory.eventTelemetryTracker,
            metricsTelemetryTracker = factory.metricsTelemetryTracker,
            realizedPriceFeed = factory.realizedPriceFeed,
        )

        val wrapper = AdViewAdapterWrapper(
            ad = ad,
            customData,
            adLifecycleTracker = adLifecycleTracker,
            bidPayload = bidContext.bidPayload,
            adViewContainer = adViewContainer,
            suspendsRefreshWhileDisplayed = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                bidContext.bid.creativeType == CreativeType.VAST,
            startDisplayOnAttach = isClear,
            createAdapter = { listener ->
                factory.createAdapter(
                    context = context,
                    bidContext = bidContext,
                    adViewSize = adViewSize,
                    adType = adType,
                    adUnitName = adUnit.name,
                    listener = listener,
                )
            },
        )

        return LoadedAd(wrapper = wrapper, ad = ad)
    }
}
