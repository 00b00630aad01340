package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

/**
 * Synchronous persistence boundary for cached `/init` payloads.
 *
 * Cache policy:
 * - the cache is keyed by app key + SDK version and stores the raw backend payload;
 * - this layer only reads the persisted bytes for replay and writes or wipes them
 *   when fresh data resolves;
 * - no TTL, staleness check, or version drift test is enforced here.
 *
 * `deviceConfig.cachedInitEnabled=false` is a remote off-switch, not merely a
 * read guard. When a cached payload or a refresh result reports that flag
 * disabled, the entire cached payload is removed.
 *
 * Concurrency model:
 * - every mutation path is synchronized on a single lock.
 */
internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {

    private val cacheLock = Any()

    /**
     * Loads whatever cached payload exists for the current (appKey, sdkVersion).
     *
     * A missing payload returns null. A decode failure or cache-disabled outcome returns
     * null and wipes the store.
     */
    suspend fun readCachedConfig(appKey: String, sdkVersion: String): Config? {
        val raw = cacheStore.read(appKey, sdkVersion) ?: return null
        return when (val parsed = jsonToConfig(raw)) {
            is CXResult.Success -> parsed.value.takeIf { it.deviceConfig.cachedInitEnabled } ?: run {
                synchronized(cacheLock) {
                    cacheStore.wipe()
                }
                null
            }

            is CXResult.Failure -> {
                // An undecodable payload is removed so later reads do not keep failing on the same
                // bytes.
                synchronized(cacheLock) {
                    cacheStore.wipe()
                }
                null
            }
        }
    }

    /**
     * Persists a background-refresh result.
     *
     * SDK_DISABLED erases the cache and returns null. Other failures are silent.
     * When [isStale] reports true, nothing is persisted and null is returned.
     */
    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
    ): Config? = synchronized(cacheLock) {
        // The staleness check runs inside the lock, so a superseded result neither writes nor
        // wipes and never overwrites what a newer caller stored.
        if (isStale()) return null
        when (fetched) {
            is CXResult.Success -> applyFreshConfig(
                appKey = appKey,
                sdkVersion = sdkVersion,
                config = fetched.value,
                wipeWhenDisabled = true,
            )

            is CXResult.Failure -> {
                // SDK_DISABLED drops the cache; other failures leave it untouched.
                if (fetched.error.code == CloudXErrorCode.SDK_DISABLED) {
                    // Any other error code keeps the existing snapshot available for replay.
                    cacheStore.wipe()
                }
                null
            }
        }
    }

    /**
     * Live fetch path for the connected refresh.
     *
     * Writes the disk cache when `cachedInitEnabled == true` and raw JSON is present;
     * otherwise the previous cached snapshot is left untouched.
     */
    fun applyLiveFetch(
        appKey: String,
        sdkVersion: String,
        config: Config,
    ): Unit = synchronized(cacheLock) {
        applyFreshConfig(
            appKey = appKey,
            sdkVersion = sdkVersion,
            config = config,
            wipeWhenDisabled = false,
        )
    }

    /** Erases the on-disk cache snapshot. */
    fun wipe() = synchronized(cacheLock) {
        cacheStore.wipe()
    }

    private fun applyFreshConfig(
        appKey: String,
        sdkVersion: String,
        config: Config,
        wipeWhenDisabled: Boolean,
    ): Config {
        when {
            // Both conditions are required. A config with the flag on but no rawJson falls through
            // to the next branches, so in applyRefresh it wipes the cache even though caching is
            // enabled.
            config.deviceConfig.cachedInitEnabled && config.rawJson != null -> {
                cacheStore.write(
                    appKey = appKey,
                    sdkVersion = sdkVersion,
                    rawJson = config.rawJson,
                )
            }

            // Only applyRefresh passes true. applyLiveFetch keeps the previous snapshot when the
            // flag is off or the raw JSON is null.
            wipeWhenDisabled -> cacheStore.wipe()

            else -> Unit
        }
        // The config is returned whether or not it was persisted, so callers can use it without
        // checking the cache outcome.
        return config
    }
}
