package io.cloudx.sdk.internal.time

/**
 * Internal data class to store time synchronization details.
 *
 * @property serverTimestampMillis The authoritative UTC epoch time received from the server at the point of sync.
 * @property elapsedRealtimeAtSyncMillis The monotonic elapsed realtime at the moment we received and processed the server's time. This timestamp from a monotonic clock is not affected by user changes to the system time.
 */
internal data class TimeSyncData(
    val serverTimestampMillis: Long,
    val elapsedRealtimeAtSyncMillis: Long,
)
