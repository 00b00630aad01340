package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Provider for ILRD reported by the publisher through [report].
 *
 * "subscribe" doesn't register any external SDK callback; it only enables [report].
 * "unsubscribe" disables [report] and cancels its pending emissions.
 *
 * Only data that the publisher explicitly provides is forwarded to the event pipeline.
 */
internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.PublisherReported

    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }
    /**
     * Holds up to 64 pending events without suspending. On overflow the oldest is dropped, so emit
     * never blocks even when collectors are slow.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    @Volatile
    private var subscribed: Boolean = false

    override fun subscribe(): CXResult<Unit> {
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        // Only pending emissions are cancelled; the scope stays active so a later subscribe
        // resumes reporting.
        scope.coroutineContext.cancelChildren()
        return Unit.toSuccess()
    }

    /**
     * Emits the provided [data].
     * Returns `true` if the data was accepted (subscribed and scope is active).
     */
    fun report(data: CloudXRevenueData): Boolean {
        // Both checks are needed: a cancelled scope drops the event even while subscribed, and an
        // active scope alone is not enough before subscribe.
        if (!subscribed || !scope.isActive) {
            return false
        }

        // The launch happens after the check, so a cancellation in between can still drop an event
        // for which true was already returned.
        scope.launch {
            _events.emit(createModel(data))
        }
        return true
    }

    private fun createModel(revenueData: CloudXRevenueData) = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = revenueData.platform.name,
        revenue = revenueData.revenue,
        currencyCode = revenueData.currencyCode.nullIfBlank(),
        precision = revenueData.precision?.name,
        countryCode = revenueData.countryCode.nullIfBlank(),
        networkName = revenueData.networkName.nullIfBlank(),
        adUnitId = revenueData.adUnitId.nullIfBlank(),
        thirdPartyAdPlacementId = revenueData.thirdPartyAdPlacementId.nullIfBlank(),
        rawAdFormat = revenueData.adFormat.nullIfBlank(),
        adFormat = revenueData.adFormat.nullIfBlank()?.toAdType(),
        creativeId = revenueData.creativeId.nullIfBlank(),
        networkPlacement = revenueData.networkPlacement.nullIfBlank(),
        userSegment = revenueData.userSegment.nullIfBlank(),
        id = null,
    )

    companion object {
        private val logger = CXLogger.forComponent("PublisherReportedIlrd")

        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            // Matched by case-insensitive prefix in this order, for example "appopen_ad" maps to
            // AppOpen and "MREC" maps to MREC. Anything unmatched is logged and returns null.
            startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.AdView.Banner
            startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> {
                logger.w("Unknown publisher-reported ad format: $this")
                null
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String) = startsWith(prefix, ignoreCase = true)

        private fun String?.nullIfBlank() = this?.takeIf { it.isNotBlank() }
    }
}
