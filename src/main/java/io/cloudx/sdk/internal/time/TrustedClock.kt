package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Provides a manipulation-resistant source of time by synchronizing with a trusted server time source.
 * Stores a synchronized time snapshot (TimeSyncData) including both the server timestamp
 * and the device's monotonic clock state at the synchronization moment. This allows for the calculation
 * of the current absolute time, even if the user changes the device's system clock after the sync.
 *
 * See [sync] method descriptions for details.
 */
internal class TrustedClock(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    /**
     * Volatile lets a sync on one thread be seen by readers on other threads without locking,
     * since the snapshot is replaced as a whole object.
     */
    @Volatile
    private var syncData: TimeSyncData? = null

    /**
     * Returns the current authoritative time in UTC milliseconds since the epoch.
     * If the clock has not been synchronized yet, it returns null.
     */
    fun now(): Long? {
        // Taking a local copy means both fields come from one snapshot even if sync runs at the
        // same time.
        val currentSyncData = syncData ?: return null
        val elapsedRealtime = timeProvider.elapsedRealtime()
        // Only the monotonic clock is used here, so changing the device wall clock after a sync
        // does not shift the result.
        val timeElapsedSinceSync = elapsedRealtime - currentSyncData.elapsedRealtimeAtSyncMillis
        // For example, a server time of 1000000 synced at an elapsed time of 5000, read at 8000,
        // gives 1003000.
        return currentSyncData.serverTimestampMillis + timeElapsedSinceSync
    }

    /**
     * Synchronizes the internal clock with a fresh timestamp provided by the server.
     * This method should be called after a successful API response that contains the server's time.
     *
     * @param serverTimestampMillis The UTC epoch time from the server.
     */
    fun sync(serverTimestampMillis: Long) {
        // The server time and the local elapsed time are paired into one snapshot, so readers
        // never see one updated without the other.
        syncData = TimeSyncData(
            serverTimestampMillis,
            timeProvider.elapsedRealtime()
        )
    }
}
