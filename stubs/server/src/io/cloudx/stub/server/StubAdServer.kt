// Stand-in for the CloudX ad server, for tests and local runs only; it is not part of the SDK.
// A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the SDK's requests
// from a settings file of app keys and ad units, and records every request it gets.
package io.cloudx.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

/** One request as the stub received it; [body] is already un-gzipped. */
data class RecordedRequest(
    val method: String,
    val path: String,
    val query: String?,
    val headers: Map<String, List<String>>,
    val body: String,
) {
    /** First value of header [name], compared ignoring case. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** The app key sent as `Authorization: Bearer <key>`, or null without such a header. */
    val bearerKey: String?
        get() = header("Authorization")?.trim()?.let { value ->
            if (value.startsWith("Bearer", ignoreCase = true)) value.substring("Bearer".length).trim() else null
        }
}

/** What a handler answers. */
data class StubResponse(
    val status: Int,
    val body: String = "",
    val headers: Map<String, String> = mapOf("Content-Type" to "application/json; charset=utf-8"),
) {
    companion object {
        fun json(body: String, status: Int = 200) = StubResponse(status, body)
        fun noContent(headers: Map<String, String> = emptyMap()) = StubResponse(204, "", headers)
    }
}

/**
 * The stand-in ad server. [start] binds a free port on 127.0.0.1 and returns the base URL;
 * every request is recorded in [requests] and answered by the handler registered for its exact
 * path in [handlers] (404 when none is). The config handler and accept-all telemetry handlers
 * are registered at construction; other handlers (the auction) are added from their own files,
 * e.g. `server.handlers[StubPaths.AUCTION] = { req -> ... }`.
 *
 * Point the SDK at it with `CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)`.
 */
class StubAdServer(
    val settings: StubSettings = StubSettings.load(),
    private val port: Int = 0,
) {
    /** Every request received, in arrival order. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** Handlers by exact request path. */
    val handlers: MutableMap<String, (RecordedRequest) -> StubResponse> = ConcurrentHashMap()

    private var server: HttpServer? = null

    /** Base URL (`http://127.0.0.1:<port>`); valid after [start]. */
    @Volatile
    var baseUrl: String = ""
        private set

    /** URL the SDK fetches its config from. */
    val configUrl: String get() = baseUrl + StubPaths.CONFIG

    init {
        handlers[StubPaths.CONFIG] = StubConfigHandler(this)
        handlers[StubPaths.AUCTION] = AuctionHandler(this)
        registerTelemetryHandlers(this)
    }

    /** Starts listening and returns the base URL. */
    @Synchronized
    fun start(): String {
        server?.let { return baseUrl }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "StubAdServer").apply { isDaemon = true } }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Requests received on [path]. */
    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        try {
            val raw = exchange.requestBody.use { it.readBytes() }
            val gzipped = exchange.requestHeaders.getFirst("Content-Encoding")?.contains("gzip", ignoreCase = true) == true
            val bytes = if (gzipped && raw.isNotEmpty()) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
            val request = RecordedRequest(
                method = exchange.requestMethod,
                path = exchange.requestURI.path,
                query = exchange.requestURI.rawQuery,
                headers = exchange.requestHeaders.mapValues { it.value.toList() },
                body = String(bytes, Charsets.UTF_8),
            )
            requests += request
            val handler = handlers[request.path]
            val response = try {
                handler?.invoke(request) ?: StubResponse.json("""{"error":"no handler for ${request.path}"}""", 404)
            } catch (e: Exception) {
                StubResponse.json("""{"error":"stub handler failed"}""", 500)
            }
            val out = response.body.toByteArray(Charsets.UTF_8)
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if (response.status == 204 || out.isEmpty() || request.method == "HEAD") {
                exchange.sendResponseHeaders(response.status, -1)
            } else {
                exchange.sendResponseHeaders(response.status, out.size.toLong())
                exchange.responseBody.use { it.write(out) }
            }
        } finally {
            exchange.close()
        }
    }

    companion object {
        /** Runs the stub alone: `StubAdServer [settings.json] [port]`; stops on Ctrl-C. */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = args.getOrNull(0)?.let { StubSettings.load(File(it)) } ?: StubSettings.load()
            val server = StubAdServer(settings, args.getOrNull(1)?.toInt() ?: 0)
            val url = server.start()
            println("StubAdServer listening on $url (config: ${server.configUrl})")
            println("App keys: ${settings.apps.keys.joinToString()}")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}

/** Request paths the stub serves; the config it returns points the SDK at these. */
object StubPaths {
    const val CONFIG = "/config"
    const val AUCTION = "/auction"
    const val ARBITER = "/arbiter"
    const val METRICS = "/metrics"
    const val CRASH = "/crash"
    const val LOGS = "/logs"

    /** Event telemetry paths by the config key that names them. */
    val EVENTS: Map<String, String> = linkedMapOf(
        "sdkInitEndpointURL" to "/events/init",
        "sdkBidReqEndpointURL" to "/events/bidreq",
        "sdkLoadSuccessEndpointURL" to "/events/loadsuccess",
        "sdkLossEndpointURL" to "/events/loss",
        "sdkOrchestrationStartEndpointURL" to "/events/orchestrationstart",
        "sdkMediatorAttemptEndpointURL" to "/events/mediatorattempt",
        "sdkOrchestratorSelectionEndpointURL" to "/events/orchestratorselection",
        "sdkImpressionEndpointURL" to "/events/impression",
        "sdkClickEndpointURL" to "/events/click",
        "sdkRewardEndpointURL" to "/events/reward",
        "sdkAdRevenueEndpointURL" to "/events/adrevenue",
        "sdkGamAuctionResultEndpointURL" to "/events/gamauctionresult",
        "sdkErrorEndpointURL" to "/events/error",
    )
}
