package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

/**
 * Debug-only fill-source broadcast sender.
 *
 * The Android-specific side effect is injectable via [broadcastSender], and whether anything
 * is sent at all is controlled by [isEnabled]. By default the intent is sent with the
 * context's `sendBroadcast`, restricted to the host app's package.
 */
public class BroadcastFillSourceNotifier(
    private val context: Context,
    private val isEnabled: () -> Boolean = ::readFillSourceDebugFlag,
    private val intentFactory: (String) -> Intent = ::Intent,
    private val broadcastSender: (Intent) -> Unit = { context.sendBroadcast(it) },
) : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) {
        // The flag is read on every call, so toggling it takes effect without recreating the
        // notifier.
        if (!isEnabled()) return
        val intent = intentFactory(ACTION).apply {
            // Restricting the intent to the host package keeps these debug extras from reaching
            // other apps.
            setPackage(context.packageName)
            putExtra(EXTRA_AD_UNIT_ID, adUnitId)
            putExtra(EXTRA_AUCTION_ID, auctionId)
            putExtra(EXTRA_FILL_SOURCE, fillSource)
        }
        // A failed broadcast is non-fatal.
        runCatching { broadcastSender(intent) }
    }

    private companion object {
        /**
         * Receivers must match this action string and these extra keys exactly, so renaming any of
         * them breaks existing listeners.
         */
        private const val ACTION: String = "io.cloudx.sdk.debug.FILL_SOURCE"
        private const val EXTRA_AD_UNIT_ID: String = "adUnitId"
        private const val EXTRA_AUCTION_ID: String = "auctionId"
        private const val EXTRA_FILL_SOURCE: String = "fillSource"
    }
}
