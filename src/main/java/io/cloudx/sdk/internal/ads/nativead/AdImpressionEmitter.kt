package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.internal.ads.AdLifecycleTracker

/**
 * Emits an impression event and then records the impression with the lifecycle tracker.
 */
internal class AdImpressionEmitter(
    private val delegate: NativeAdapterDelegateImpl,
    private val extraInfo: Bundle
) {

    /**
     * Emits before tracking, so collectors see the impression event before the tracker records it;
     * a suspended emit delays the tracking.
     */
    suspend operator fun invoke() {
        delegate._event.emit(NativeAdapterDelegateEvent.Impression(extraInfo))
        delegate.adLifecycleTracker.trackImpression()
    }
}
