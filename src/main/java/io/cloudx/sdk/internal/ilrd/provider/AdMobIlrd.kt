/*
 * Turns AdMob revenue data passed to report into IlrdProviderEvent values and publishes them on a
 * shared flow while subscribed. subscribe and unsubscribe only flip a volatile flag, and
 * unsubscribe also cancels emissions still pending in the scope. Each accepted report launches a
 * coroutine on the IO scope that builds the event, converting micros to currency units, turning
 * blank strings into null and mapping the raw format to an AdType, and then emits it. The flow has
 * no replay, so collectors only see events emitted after they start collecting.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bridges ILRD from AdMob to any listener and forwards calls to [IlrdProviderEvent] event flow.
 */
internal class AdMobIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdMobIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.AdMob

    /**
     * lazy defers reading _events, which is declared below and would still be null if it were read
     * during construction.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy {
        _events.asSharedFlow()
    }
    /**
     * Up to 64 events wait for slow collectors; beyond that the oldest are dropped, so emit never
     * suspends.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Written by subscribe and unsubscribe and read by report, possibly on different threads.
     */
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

    // TODO: Should we return Boolean or CXResult?
    fun report(data: CloudXRevenueData): Boolean {
        // Returning true only means an emission was launched, and unsubscribe can still cancel it
        // before it reaches the flow.
        if (!subscribed || !scope.isActive) {
            return false
        }
        scope.launch {
            _events.emit(createModel(data))
        }
        return true
    }

    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent {
        // Computed once so rawAdFormat and adFormat agree; a blank format yields null for both,
        // and toAdType is then never called.
        val adFormat = data.adFormat.nullIfBlank()

        // Revenue arrives in micros, e.g. 2_500_000 becomes 2.5, and id is always null for AdMob
        // events.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue / 1_000_000.0, // micros -> currency units
            currencyCode = data.currencyCode.nullIfBlank(),
            precision = data.precision?.name,

            // AdMob-specific extras
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.thirdPartyAdPlacementId.nullIfBlank(),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.networkPlacement.nullIfBlank(),
            userSegment = data.userSegment.nullIfBlank(),
            id = null,
        )
    }

    companion object {

        private val logger = CXLogger.forComponent("AdMobIlrd")

        // Maps AdMob format strings to AdType
        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            // Prefixes are checked in order and ignore case, so "APP_OPEN" and "AppOpen" both map
            // to AppOpen, and "rewarded_interstitial" maps to Rewarded because it does not start
            // with "inter".
            startsWithIgnoreCase("app_open") -> AdType.AppOpen
            startsWithIgnoreCase("appopen") -> AdType.AppOpen
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.AdView.Banner
            startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> {
                // Unknown formats are logged and give a null adFormat, while rawAdFormat still
                // keeps the original string.
                logger.w("Unknown AdMob ad format: $this")
                null
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String) =
            this.startsWith(prefix, ignoreCase = true)

        /**
         * Whitespace-only values such as "  " become null, as do empty ones.
         */
        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
    }
}
