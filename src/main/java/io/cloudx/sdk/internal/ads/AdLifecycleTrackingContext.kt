/*
 * Holds the fixed per-ad inputs that AdLifecycleTracker attaches to every telemetry report.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * A null or blank creativeId makes the tracker read it from the event bundle.
 */
internal data class AdLifecycleTrackingContext(
    val auction: TelemetryAuctionContext,
    val adType: AdType,
    val auctionPayload: String = "",
    val bidPayload: String = "",
    val creativeId: String? = null,
    val capturesGoogleRealizedPrice: Boolean = false
)
