/*
 * Turns LevelPlay impression-revenue callbacks into IlrdProviderEvent values on a shared flow.
 * subscribe first checks that the LevelPlay classes load, then registers a single listener kept in
 * _callback. unsubscribe removes that listener and clears the field. Each impression is mapped by
 * createModel and emitted from a coroutine in the injected scope. Both calls return any thrown
 * error, including missing classes, as CXResult.Failure instead of throwing.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * ILRD provider for LevelPlay mediation.
 * If the LevelPlay SDK classes are not present, subscribe/unsubscribe return Failure.
 */
internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    /**
     * This is lazy because _events is declared below it. An eager initializer would run first and
     * read _events while it is still null.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }
    /**
     * There is no replay and no extra buffer. If nothing is collecting when emit runs, the event
     * is lost.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    /**
     * A non-null value means a listener is currently registered with LevelPlay.
     */
    private var _callback: LevelPlayImpressionDataListener? = null

    /**
     * Catching Throwable also catches class-loading Errors, not just exceptions. Calling this
     * twice keeps the first listener and adds no second one.
     */
    override fun subscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        if (_callback == null) _callback = createCallback().also { LevelPlay.addImpressionDataListener(it) }
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    /**
     * This succeeds even when nothing was subscribed. A later subscribe registers a new listener.
     */
    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        _callback?.let { LevelPlay.removeImpressionDataListener(it) }
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    /**
     * If any of these classes is absent, Class.forName throws. That error becomes the Failure
     * result of subscribe or unsubscribe.
     */
    private fun verifyClassesAvailable() {
        Class.forName("com.unity3d.mediation.LevelPlay")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionData")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionDataListener")
    }

    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Impressions arriving after the scope was cancelled are dropped.
            if (!scope.isActive) return
            scope.launch { _events.emit(createModel(impressionData)) }
        }
    }

    /**
     * Blank text fields become null. For example, a country of "  " yields countryCode null.
     * currencyCode is always null.
     */
    private fun createModel(data: LevelPlayImpressionData) = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = platform.name,
        revenue = data.revenue,
        currencyCode = null,
        precision = data.precision.nullIfBlank(),
        countryCode = data.country.nullIfBlank(),
        networkName = data.adNetwork.nullIfBlank(),
        adUnitId = data.mediationAdUnitId.nullIfBlank(),
        thirdPartyAdPlacementId = data.instanceId.nullIfBlank(),
        rawAdFormat = data.adFormat.nullIfBlank(),
        adFormat = data.adFormat.nullIfBlank()?.toAdType(),
        creativeId = data.creativeId.nullIfBlank(),
        networkPlacement = data.instanceName.nullIfBlank(),
        userSegment = data.segmentName.nullIfBlank(),
        id = data.auctionId.nullIfBlank(),
    )

    companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")

        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            // Matching is by case-insensitive prefix and the first match wins. For example,
            // "Rewarded_Video" maps to Rewarded, "BANNER" maps to Banner, and "interstitial" maps
            // to Interstitial.
            startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.AdView.Banner
            startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> {
                // Returns null for an unknown format. The caller still keeps the original text in
                // rawAdFormat.
                logger.w("Unknown LevelPlay ad format: $this")
                null
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String) = startsWith(prefix, ignoreCase = true)

        private fun String?.nullIfBlank() = this?.takeIf { it.isNotBlank() }
    }
}
