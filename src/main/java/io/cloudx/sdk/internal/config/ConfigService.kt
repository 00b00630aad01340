/*
 * Resolves the SDK config at init. It prefers a cached copy for this app key and SDK version, and
 * otherwise fetches from the server under a timeout. A cache hit sets pendingRefresh, and a later
 * startBackgroundRefresh call then launches one refresh on refreshScope that fetches again and
 * hands the result to the cache repository. Both live fetches and refreshes that produce a config
 * sync the trusted clock from its server time. cancel and wipeCache set the shared cancelled flag
 * and cancel running refresh jobs, so no refresh starts after them.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val sdkVersion: String = SDK_VERSION,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigService")

    /**
     * Read by startBackgroundRefresh and by the callback passed to applyRefresh, so a refresh
     * already past its fetch still sees a later cancel; nothing here ever resets it to false.
     */
    @Volatile
    private var cancelled: Boolean = false

    // Set when init was served from cache; a background refresh is then due.
    @Volatile
    private var pendingRefresh: Boolean = false

    /**
     * A cached config is returned at once without contacting the server; only a cache miss waits
     * on the network.
     */
    suspend fun resolveConfig(): CXResult<Config> {
        val url = resolveInitUrl()
        val cached = cacheRepository.readCachedConfig(appKey, sdkVersion)
        if (cached != null) {
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            pendingRefresh = true
            return cached.toSuccess()
        }

        val fetchedResult = fetchFreshConfigBounded(url)
        return when (fetchedResult) {
            is CXResult.Failure -> {
                // Other failure codes pass through unchanged, without a log line.
                if (fetchedResult.error.code == CloudXErrorCode.SDK_DISABLED) {
                    logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
                }
                fetchedResult.error.toFailure()
            }

            is CXResult.Success -> {
                val fetched = fetchedResult.requireSuccess()
                // Only successful live fetches are written to the cache; a failed fetch skips the
                // repository entirely.
                cacheRepository.applyLiveFetch(appKey, sdkVersion, fetched)
                syncTrustedClock(fetched)
                fetched.toSuccess()
            }
        }
    }

    /**
     * Cancelling first marks any refresh in flight as cancelled before the cache is cleared.
     */
    fun wipeCache() {
        cancel()
        cacheRepository.wipe()
    }

    fun cancel() {
        cancelled = true
        // Cancels only the jobs launched in the scope; the scope stays usable, and the cancelled
        // flag is what blocks new refreshes.
        refreshScope.coroutineContext.cancelChildren()
    }

    fun startBackgroundRefresh() {
        if (!pendingRefresh || cancelled) return
        // Clearing the flag before launching means repeated calls start at most one refresh per
        // cached init.
        pendingRefresh = false
        refreshScope.launch {
            refreshConfigCache()
        }
    }

    /**
     * The fetch result is passed to the repository whether it succeeded or failed.
     */
    private suspend fun refreshConfigCache() {
        withIOContext {
            val url = resolveInitUrl()
            val freshResult = fetchFreshConfigBounded(url)
            // Stops here if the job was cancelled during the fetch, before the cache is touched.
            ensureActive()

            // The lambda lets the repository read the cancelled flag at the moment it applies the
            // result; a null return leaves nothing to sync the clock from.
            val fresh = cacheRepository.applyRefresh(
                appKey,
                sdkVersion,
                freshResult
            ) { cancelled }

            if (fresh != null) {
                syncTrustedClock(fresh)
            }
        }
    }

    /**
     * A timeout becomes a NETWORK_TIMEOUT failure instead of propagating as cancellation, so
     * callers get a CXResult either way.
     */
    private suspend fun fetchFreshConfigBounded(url: String): CXResult<Config> = try {
        withTimeout(INIT_RESOLVE_BACKSTOP_MS) {
            fetchFreshConfig(url)
        }
    } catch (error: TimeoutCancellationException) {
        logger.w("Config fetch exceeded 26000ms; failing fast")
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
            message = error.message,
            cause = error,
        )
    }

    private fun resolveInitUrl(): String = CXDebugConfig.initServer.url

    private suspend fun fetchFreshConfig(url: String): CXResult<Config> {
        // Each fetch gets a new session id. The debugger store is consulted only when
        // CXDebugConfig.forceTestMode is null, so a debug-config value leaves any stored request
        // unconsumed.
        val sessionId = SessionIdProvider.newSessionId()
        // A test-mode request made in the mediation debugger applies to this one fetch.
        val forceTestMode = CXDebugConfig.forceTestMode
            ?: DebuggerTestModeStore.instance(appContext).consumeForFetch()
        val request = createConfigRequest(
            context = appContext,
            sessionId = sessionId,
            forceTestMode = forceTestMode,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
        )
        return configApi.fetchConfig(appKey, request, url)
    }

    /**
     * A response without serverTimeMs leaves the clock as it was and only logs a warning.
     */
    private fun syncTrustedClock(config: Config) {
        val serverTimeMs = config.serverTimeMs
        if (serverTimeMs != null) {
            trustedClock.sync(serverTimeMs)
        } else {
            logger.w("TrustedClock not synced: init response missing serverTimeMs")
        }
    }

    companion object {
        /**
         * Builds the service with its default refresh scope, ConfigApi and SDK version, backing
         * the cache repository with the ConfigCacheStore instance for the context.
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ): ConfigService {
            val cacheRepository = CachedConfigRepository(
                ConfigCacheStore.instance(appContext),
            )
            return ConfigService(
                appContext = appContext,
                appKey = appKey,
                pluginVersion = pluginVersion,
                privacyService = privacyService,
                trustedClock = trustedClock,
                cacheRepository = cacheRepository,
            )
        }
    }

}
