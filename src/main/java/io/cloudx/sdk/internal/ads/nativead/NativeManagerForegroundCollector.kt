package io.cloudx.sdk.internal.ads.nativead

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.FlowCollector

/**
 * Foreground / background lifecycle collector for [NativeManager].
 *
 * On `ON_STOP` the expiration timer is paused; on `ON_START` it is resumed when no
 * timer is running and [NativeManager.expirationDeadlineElapsed] is set. Events are
 * ignored once [loadedAd] is no longer the current ad.
 *
 * @param loadedAd The wrapper this collector is tracking.
 */
internal class NativeManagerForegroundCollector(
    private val nativeManager: NativeManager,
    private val loadedAd: LoadedAd<NativeWrapper>
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(value: Lifecycle.Event) {
        // Lifecycle events for a wrapper that is no longer current are dropped so they cannot
        // pause or resume the newer ad's timer.
        if (nativeManager.currentAd?.wrapper !== loadedAd.wrapper) return
        when (value) {
            Lifecycle.Event.ON_STOP -> nativeManager.pauseExpirationTimer()
            Lifecycle.Event.ON_START -> {
                // Resumes only a paused timer: no job running and some elapsed time recorded; a
                // zero value means nothing to resume.
                if (nativeManager.expirationJob == null && nativeManager.expirationDeadlineElapsed > 0) {
                    nativeManager.resumeExpirationTimer(loadedAd)
                }
            }
            else -> Unit
        }
    }
}
