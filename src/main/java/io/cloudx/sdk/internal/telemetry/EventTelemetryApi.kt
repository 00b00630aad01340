/*
 * Sends a batch of telemetry events to a given endpoint as one JSON array in a single
 * authenticated POST. The request is built first, then run with exponential retry in the IO
 * context. The outcome becomes a CXResult: only 200 and 204 succeed, and every other status code
 * or thrown exception becomes a failure tagged with an error code. Cancellation is rethrown
 * instead.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class EventTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val maxRetries: Int = 3,
    private val baseDelayMs: Long = 1000,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * An injected client takes precedence; otherwise CloudXHttpClient.gzipClientFor is called
     * again on every post.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * POSTs a batch of telemetry events as a JSON array.
     */
    suspend fun post(endpointUrl: String, events: List<JSONObject>): CXResult<Unit> {
        // An empty batch sends no request and reports success.
        if (events.isEmpty()) return Unit.toSuccess()

        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(
                JSONArray().apply { events.forEach { put(it) } }
                    .toString()
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        val requestClient = clientFor(endpointUrl)

        return withIOContext {
            try {
                // Retries are exponential, up to maxRetries retries starting from baseDelayMs;
                // with the defaults that is 3 retries starting at 1000 ms.
                requestClient.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.Exponential(
                        maxRetries = maxRetries,
                        baseDelayMs = baseDelayMs
                    )
                ).use { response ->
                    val body = response.body?.string().orEmpty()
                    // The body is read before the status mapping so that failure messages can
                    // carry it; for example, a 503 yields NETWORK_SERVER_ERROR with "HTTP 503: "
                    // followed by the body.
                    when (response.code) {
                        200, 204 -> Unit.toSuccess()
                        // 429 must stay above the 400..499 range, since when takes the first match
                        // and would otherwise report NETWORK_CLIENT_ERROR.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so the generic Exception catch below cannot turn coroutine cancellation
                // into a failure result.
                throw e
            } catch (e: java.io.InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so this catch must come
                // first to report NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: java.io.IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception becomes INTERNAL_ERROR, so post returns a result rather than
                // throwing.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
