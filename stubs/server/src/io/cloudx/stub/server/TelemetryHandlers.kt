// Stand-in for the CloudX ad server (tests and local runs only): accepts the SDK's telemetry
// posts (events, metrics, crash reports, remote logs) and reads back what they carried. Each post
// is recorded by StubAdServer.
package io.cloudx.stub.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers a handler on every telemetry path of [StubPaths]. Like the real endpoints, a POST whose
 * body has the shape the SDK sends is answered 204 (the SDK counts 200 and 204 as delivered); any
 * other method gets 405 and a malformed body 400 (the SDK drops client errors without retrying).
 * Event posts are a JSON array of event objects; metrics, crash and remote-log posts one object.
 */
fun registerTelemetryHandlers(server: StubAdServer) {
    StubPaths.EVENTS.values.forEach { path ->
        server.handlers[path] = telemetryHandler { body -> JSONArray(body).length() > 0 }
    }
    server.handlers[StubPaths.METRICS] = telemetryHandler { body -> JSONObject(body).has("metrics") }
    server.handlers[StubPaths.CRASH] = telemetryHandler { body -> JSONObject(body).has("stackTrace") }
    server.handlers[StubPaths.LOGS] = telemetryHandler { body -> JSONObject(body).has("logs") }
}

private fun telemetryHandler(isWellFormed: (String) -> Boolean): (RecordedRequest) -> StubResponse = { request ->
    when {
        request.method != "POST" -> StubResponse.json("""{"error":"POST only"}""", 405)
        runCatching { isWellFormed(request.body) }.getOrDefault(false) -> StubResponse.noContent()
        else -> StubResponse.json("""{"error":"malformed telemetry body"}""", 400)
    }
}

/** Event objects posted to event [path] (each post carries a JSON array), in arrival order. */
fun StubAdServer.eventsAt(path: String): List<JSONObject> =
    requestsTo(path).flatMap { request ->
        val array = runCatching { JSONArray(request.body) }.getOrNull() ?: return@flatMap emptyList()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

/** Event objects posted to the endpoint the config names [configKey] (e.g. `sdkImpressionEndpointURL`). */
fun StubAdServer.events(configKey: String): List<JSONObject> = eventsAt(StubPaths.EVENTS.getValue(configKey))

/**
 * Metric entries (`{header, name, data}`) of every metrics post, in arrival order, optionally only
 * those called [name] (e.g. `method_load`). Each entry gets its post's `configTelemetryPayload`
 * copied in, as that is sent once per post.
 */
fun StubAdServer.metrics(name: String? = null): List<JSONObject> =
    requestsTo(StubPaths.METRICS).flatMap { request ->
        val post = runCatching { JSONObject(request.body) }.getOrNull() ?: return@flatMap emptyList()
        val entries = post.optJSONArray("metrics") ?: return@flatMap emptyList()
        (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }.onEach { entry ->
            post.optString("configTelemetryPayload").takeIf { it.isNotEmpty() }
                ?.let { entry.put("configTelemetryPayload", it) }
        }
    }.filter { name == null || it.optString("name") == name }

/** Crash reports (`{header, sdk, configTelemetryPayload?, message, stackTrace}`), in arrival order. */
fun StubAdServer.crashReports(): List<JSONObject> =
    requestsTo(StubPaths.CRASH).mapNotNull { runCatching { JSONObject(it.body) }.getOrNull() }

/** Remote log entries (`{header, level, message, throwable?}`) of every log post, in arrival order. */
fun StubAdServer.remoteLogs(): List<JSONObject> =
    requestsTo(StubPaths.LOGS).flatMap { request ->
        val logs = runCatching { JSONObject(request.body).optJSONArray("logs") }.getOrNull() ?: return@flatMap emptyList()
        (0 until logs.length()).mapNotNull { logs.optJSONObject(it) }
    }

/**
 * Polls every 50 ms until [read] returns a non-empty list or [timeoutMs] passes, and returns the
 * last result. Telemetry is sent from background threads and in batches, so tests wait for it.
 * [onPoll] runs before each read: under Robolectric pass one that idles the main looper, since
 * the SDK's metrics collector hands metrics on from the main thread.
 */
fun <T> StubAdServer.awaitTelemetry(
    timeoutMs: Long = 10_000,
    onPoll: () -> Unit = {},
    read: StubAdServer.() -> List<T>,
): List<T> {
    val deadline = System.currentTimeMillis() + timeoutMs
    onPoll()
    var result = read()
    while (result.isEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        onPoll()
        result = read()
    }
    return result
}
