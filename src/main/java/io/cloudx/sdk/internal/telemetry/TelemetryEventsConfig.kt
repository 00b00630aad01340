package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for the telemetry events subsystem.
 *
 * @property maxRetries maximum number of retries when sending events.
 * @property retryBaseDelaySeconds base delay in seconds between retries.
 * @property maxPendingStoreSizeBytes size cap (bytes) on the store of pending events.
 * @property oncePerAuctionEvents set of event names that are sent once per auction.
 */
data class TelemetryEventsConfig(
    val maxRetries: Int = 3,
    val retryBaseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 5L * 1024 * 1024,
    val oncePerAuctionEvents: Set<String> = emptySet(),
)
