/*
 * Forwards each visibility Boolean to the banner: playback visibility is updated first, then the
 * impression gate is notified.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.FlowCollector

internal class VastBidBannerVisibilityCollector(
    private val banner: VastBidBanner,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        banner.updatePlaybackVisibility(value)
        banner.impressionGate.onVisibilityChanged(value)
    }
}
