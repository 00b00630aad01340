package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.delay

// Waits [remaining] milliseconds, then reports expiration if [loadedAd] is still the current ad.
internal suspend fun NativeManager.runExpirationTimer(
    remaining: Long,
    loadedAd: LoadedAd<NativeWrapper>,
) {
    delay(remaining)
    // Expiry is reported only for the ad still shown; a replaced ad's timer ends silently.
    if (currentAd?.wrapper === loadedAd.wrapper) {
        logger.i("Native ad expired after 3600s")
        nativeAdListener?.onNativeAdExpired(loadedAd.ad)
    }
}
