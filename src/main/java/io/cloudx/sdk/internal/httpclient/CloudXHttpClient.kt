@file:OptIn(io.cloudx.sdk.internal.testing.CXInternalTestingApi::class)

package io.cloudx.sdk.internal.httpclient

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Provides a singleton [OkHttpClient] instance tailored for CloudX SDK.
 * Reuse across SDK components to enable connection pooling and consistent interceptors.
 */
@Suppress("unused")
object CloudXHttpClient {

    /**
     * Retrieves a shared [OkHttpClient] instance associated with the given [context].
     * If an instance for the [context] does not exist, a new one is created and stored.
     *
     * @param context The [Context] to retrieve or create the [OkHttpClient] for.
     * @return The [OkHttpClient] instance for the given context.
     */
    fun instance(context: Context): OkHttpClient {
        return singleton.get(context)
    }

    /**
     * Adds an HTTP/2 keep-alive ping every [KEEP_ALIVE_PING_SECONDS]; no effect on HTTP/1.1
     * connections (see [pingingInstance]).
     */
    @VisibleForTesting
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)

    /**
     * Child OkHttpClient of [instance]: shares connection pool, dispatcher, interceptors,
     * event listener and timeouts (via newBuilder), adding the HTTP/2 keep-alive ping.
     */
    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    /**
     * gzip-body twin of [instance]: same pool/dispatcher/interceptors/timeouts, plus
     * [GzipRequestInterceptor] for callers that gzip a request body.
     */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /** gzip twin of [pingingInstance]: ping + GzipRequestInterceptor. */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    /**
     * Every other client derives from this one through newBuilder, so all variants share one
     * connection pool and dispatcher. The interceptors, event listener, DNS and timeouts set here
     * apply to all of them. With retryOnConnectionFailure off, a failed connection surfaces as an
     * error instead of being silently retried.
     */
    private val singleton = ContextSingleton {
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(it)))
            .addInterceptor(createLoggingInterceptor())
            // Stamps whether the request's connection was reused or freshly established as X-CloudX-Conn.
            .addNetworkInterceptor(ConnectionStateInterceptor())
            // Connection-state tracking wrapped around the metrics event listener.
            .eventListenerFactory(ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()))
            .dns(CloudXResilientDns.forContext(it))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Bounds the whole call, DNS included
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            // Debug-only interceptors from CXDebugConfig (e.g. tests routing ad URLs to a stand-in server).
            .apply { CXDebugConfig.debugHttpInterceptors.forEach { interceptor -> addInterceptor(interceptor) } }
            .build()
    }

    /** Keep-alive ping interval; no-op on HTTP/1.1. */
    private const val KEEP_ALIVE_PING_SECONDS = 25L

    /** Rides [instance]'s newBuilder so every instance()-derived client's pool stays shared; the ping is inert until h2 is negotiated. */
    private val pingingSingleton = ContextSingleton { instance(it).newBuilder().withKeepAlivePing().build() }

    /** Same newBuilder rationale as [pingingSingleton]; GZIP sits after LOG so logs see the uncompressed body. */
    private val gzipSingleton = ContextSingleton {
        // A network interceptor runs after the application interceptors, so the logging
        // interceptor added in instance sees the body before it is compressed.
        instance(it).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    /** Ping + gzip. Derives from [gzipInstance] (which derives [instance]), sharing one pool. */
    private val pingingGzipSingleton = ContextSingleton { gzipInstance(it).newBuilder().withKeepAlivePing().build() }

    /** hosts already warmed this process; see [prewarm]. */
    private val prewarmedHosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** The host of the init server URL from [CXDebugConfig], evaluated per call. */
    private fun unifiedHost(): String? = CXDebugConfig.initServer.url.toHttpHostOrNull()

    /** True when [url]'s host is the CloudX host (initializer endpoint host), case-insensitively. */
    @VisibleForTesting
    internal fun isUnifiedHost(url: String): Boolean {
        // A URL without a parseable HTTP host is never treated as the CloudX host.
        val host = url.toHttpHostOrNull() ?: return false
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /**
     * Picks the client for CloudX HTTP endpoints by host: the CloudX endpoint host gets the
     * keep-alive-ping child client, everything else gets the plain shared [instance].
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /** host-gated gzip twin of [clientFor]. */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    /** True once [prewarm] has warmed (or started warming) [url]'s host in this process. */
    @VisibleForTesting
    internal fun isHostPrewarmed(url: String): Boolean = url.toHttpHostOrNull() in prewarmedHosts

    /**
     * The set is cleared so tests can prewarm the same host again.
     */
    @VisibleForTesting
    internal fun resetPrewarmedHostsForTest() = prewarmedHosts.clear()

    /**
     * Warms CloudX connection infrastructure for [url]'s host: constructs the right client and
     * sends one HEAD so DNS + TCP + TLS complete off the critical path. Hosts already warmed
     * this process are skipped, so callers may call freely. The warm-up is best-effort on a
     * daemon thread.
     */
    fun prewarm(context: Context, url: String) {
        val host = url.toHttpHostOrNull() ?: return
        // The add check atomically claims the host before the thread starts, so concurrent callers
        // warm a host at most once. A failed warm-up is never retried in this process because the
        // host stays in the set.
        if (!prewarmedHosts.add(host)) return
        // The application context is captured so the background thread does not hold onto an
        // Activity.
        val appContext = context.applicationContext
        // A daemon thread does not keep the JVM alive; the warm-up may simply be abandoned at
        // shutdown.
        Thread({
            val client = try {
                clientFor(appContext, url)
            } catch (e: Exception) {
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                return@Thread
            }
            prewarmConnection(client, url)
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    /** Warms the CloudX (init/config) host, delegating to [prewarm]. */
    fun prewarmUnifiedHost(context: Context) = prewarm(context, CXDebugConfig.initServer.url)

    /** Sends one best-effort HEAD to warm [client]'s pool for [url]; cold path = DNS + TCP + TLS. */
    @VisibleForTesting
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        // The request is marked as internal so it carries connection state like other CloudX
        // requests, and its connection then joins the shared pool.
        val request = Request.Builder()
            .url(url)
            .head()
            .markInternal()
            .build()
        // Every exception is swallowed and logged at debug level, because warm-up is best-effort
        // and must never fail the caller.
        @Suppress("TooGenericExceptionCaught")
        try {
            // The empty use block exists only to close the response, which releases the connection
            // back to the pool for reuse.
            client.newCall(request).execute().use { }
        } catch (e: Exception) {
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }
}
