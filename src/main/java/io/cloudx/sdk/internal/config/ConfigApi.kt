package io.cloudx.sdk.internal.config

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.internal.util.CXResult

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Backstop for resolving init.
internal const val INIT_RESOLVE_BACKSTOP_MS: Long = 26_000L

// Timeout for the primary init config request.
internal const val INIT_CONFIG_TIMEOUT_MS: Long = 15_000L

// Timeout for the hedged init config request sent through the rescue client.
internal const val INIT_CONFIG_RESCUE_TIMEOUT_MS: Long = 8_000L

/**
 * Fetches the SDK config, racing the regular client against a cache-bypass DNS rescue client.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal class ConfigApi(
    context: Context,
    internal val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    /** Returning `null` disables the cache-bypass rescue path. */
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? = { baseClient ->
        InitDnsRescue.rescueClientFor(baseClient)
    },
    /** Resolver health probe used to decide on quarantine. */
    internal val probe: DnsHealthProbe = DnsHealthProbe(),
    quarantineOverride: ResolverQuarantine? = null,
    // Scope for the detached probe that lifts the quarantine; it may finish after fetchConfig returns.
    private val maintenanceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    internal val logger = CXLogger.forComponent("ConfigApi")

    private val appContext = context.applicationContext

    // Created lazily on first use.
    private val quarantine by lazy { quarantineOverride ?: ResolverQuarantine.create(appContext) }

    private val baseUrl: String
        get() = CXDebugConfig.initServer.url

    suspend fun fetchConfig(
        appKey: String,
        configRequest: ConfigRequest,
        url: String = baseUrl,
    ): CXResult<Config> {
        val request = Request.Builder()
            .url(url)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(
                body = configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        // Without a rescue client, a single request through the regular client is made.
        val rescueClient = rescueClientFactory(httpClient)
            ?: return executeConfigRequest(httpClient, request, INIT_CONFIG_TIMEOUT_MS)

        // quarantine is lazy, so the first call here creates it.
        return if (quarantine.isActive()) {
            // Resolver already quarantined for this boot: go straight to the rescue client.
            fetchQuarantined(request, rescueClient)
        } else {
            fetchWithHedge(request, rescueClient)
        }
    }

    /**
     * Steady path: race the regular client against the cache-bypass hedge; the first success
     * wins. A hedge win quarantines the system resolver for this boot. If neither succeeds and
     * the hedge never ran, the request is retried once via the rescue client.
     */
    private suspend fun fetchWithHedge(request: Request, rescueClient: OkHttpClient): CXResult<Config> =
        kotlinx.coroutines.coroutineScope {
            // This is written inside the hedge coroutine and read after the race. It stays null if
            // the probe never finished, for example when the primary won and the hedge was
            // cancelled.
            var probeVerdict: ResolverVerdict? = null
            // The primary gets 15 s. The rescue attempts use 8 s, which caps how much extra time a
            // failing hedge or retry can add.
            val primary = async { executeConfigRequest(httpClient, request, INIT_CONFIG_TIMEOUT_MS) }
            val hedge = async {
                // The rescue client is only used once the probe flags the system resolver as suspect.
                val verdict = probe.probe(request.url.host)
                probeVerdict = verdict
                if (verdict.isSuspect()) executeConfigRequest(rescueClient, request, INIT_CONFIG_RESCUE_TIMEOUT_MS) else null
            }
            val pending = mutableListOf(primary, hedge)
            // Take whichever successful result arrives first. A non-transport failure of the
            // primary ends the race immediately.
            while (pending.isNotEmpty()) {
                // onJoin fires when a deferred completes, whether it succeeded or failed, and the
                // clause returns the deferred itself, so the loop can tell which attempt finished
                // and remove it before awaiting its result.
                val first = select<Deferred<CXResult<Config>?>> {
                    pending.forEach { deferred -> deferred.onJoin { deferred } }
                }
                pending.remove(first)
                val result = first.await()
                if (result is CXResult.Success) {
                    // The losing attempt is cancelled so the finished request does not keep a
                    // connection or the probe busy, and so coroutineScope can return without
                    // waiting for it.
                    pending.forEach { it.cancel() }
                    // Only a hedge win quarantines the resolver. A primary win leaves the
                    // quarantine untouched even if the probe had flagged the resolver as suspect.
                    if (first === hedge) {
                        logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                        quarantine.activate()
                    }
                    return@coroutineScope result
                }
                // A non-transport failure of the primary, such as an HTTP or parsing error, is a
                // real answer from the server, so it is returned without waiting for the hedge. A
                // hedge failure of any kind only removes the hedge from the race.
                if (first === primary && result is CXResult.Failure && !result.isTransportFailure()) {
                    pending.forEach { it.cancel() }
                    return@coroutineScope result
                }
                // Otherwise keep waiting for the remaining attempt.
            }
            // Neither attempt succeeded and the primary did not fail terminally.
            val primaryResult = primary.await()
            // The hedge deferred yields null only when the probe did not flag the resolver and no
            // request was sent, so a non-null value here means the rescue client already ran and
            // failed.
            if (hedge.await() != null) {
                // Rescue already attempted (failed) during the race — no second attempt.
                return@coroutineScope primaryResult
            }
            // The rescue client is retried only when the failure is a transport error. Other
            // failures reached here are returned unchanged.
            if (primaryResult.isTransportFailure()) {
                val code = (primaryResult as CXResult.Failure).error.code
                logger.w("Init config fetch failed ($code); retrying once with cache-bypass DNS")
                val rescued = executeConfigRequest(rescueClient, request, INIT_CONFIG_RESCUE_TIMEOUT_MS)
                if (rescued is CXResult.Success) {
                    // Quarantine only when the probe had already flagged the resolver as suspect.
                    val verdict = probeVerdict
                    // A null verdict means the probe never completed. In that case a rescue
                    // success is not treated as evidence against the system resolver.
                    if (verdict != null && verdict.isSuspect()) {
                        logger.w("Cache-bypass rescue succeeded after $verdict; quarantining the system resolver for this boot")
                        quarantine.activate()
                    } else {
                        logger.i("Cache-bypass rescue succeeded without resolver suspicion ($verdict); not quarantining")
                    }
                }
                rescued
            } else {
                primaryResult
            }
        }

    /**
     * Quarantined path: the rescue client goes first. On a transport failure the regular client
     * makes one last attempt, and its success lifts the quarantine. A background probe also
     * lifts it once the system resolver reports healthy.
     */
    private suspend fun fetchQuarantined(request: Request, rescueClient: OkHttpClient): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")
        // Background probe: lift the quarantine once the system resolver is healthy again.
        maintenanceScope.launch {
            if (probe.probe(request.url.host) == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }
        val rescued = executeConfigRequest(rescueClient, request, 15_000L)
        // Success, or a non-transport failure from the server, is final. Only a transport failure,
        // such as an IOException timeout or network error, falls through to the regular client.
        if (!rescued.isTransportFailure()) return rescued
        // Rescue transport failed: one last attempt through the regular client.
        val lastResort = executeConfigRequest(httpClient, request, 8_000L)
        // A regular-client success shows the system resolver works again, so the quarantine is
        // cleared. Failure leaves it in place.
        if (lastResort is CXResult.Success) {
            logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
            quarantine.clear()
        }
        return lastResort
    }

    /** True for network timeouts/errors caused by an [IOException]. */
    private fun CXResult<Config>.isTransportFailure(): Boolean =
        this is CXResult.Failure &&
            (error.code == CloudXErrorCode.NETWORK_TIMEOUT || error.code == CloudXErrorCode.NETWORK_ERROR) &&
            error.cause is IOException

    /**
     * Executes a prepared config request on the given client, without retries.
     */
    internal suspend fun executeConfigRequest(
        client: OkHttpClient,
        request: Request,
        timeoutMs: Long,
    ): CXResult<Config> =
        executeRequest(
            client = client,
            request = request,
            retry = RetryStrategy.None,
            timeoutMs = timeoutMs,
            // A 200 body is parsed and kept as the config's raw JSON.
            onOk = { _, body ->
                when (val parsed = jsonToConfig(body)) {
                    is CXResult.Success -> CXResult.Success(parsed.value.copy(rawJson = body))
                    is CXResult.Failure -> parsed
                }
            },
            onNoContent = standardCloudXNoContentHandler(),
        )
}
