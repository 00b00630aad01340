/*
 * Loads the ad's markup into its MRAID web view, together with the advertising ID and the
 * limit-ad-tracking flag.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

internal class LoadResult(private val ad: MraidFullscreenAd) : suspend (CoroutineScope) -> CXResult<Unit> {
    override suspend fun invoke(scope: CoroutineScope): CXResult<Unit> {
        // The ID lookup must finish before loading starts, because both of its values are passed
        // to loadHtml.
        val adId = ad.advertisingIdProvider.getAdvertisingId()
        return ad.mraidWebView.loadHtml(ad.adm, adId.advertisingId, adId.isLimitAdTrackingEnabled)
    }
}
