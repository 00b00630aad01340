/*
 * Implements FillSourceNotifier by discarding every load-success report it receives.
 */
package io.cloudx.sdk.internal.ads.coordinator

/** Notifier that does nothing. */
internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(
        adUnitId: String,
        auctionId: String,
        fillSource: String,
    ) = Unit
}
