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
     * An injected client overrides the per-endpoint gzip client for every endpoint.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * POSTs a batch of telemetry events as a JSON array.
     */
    suspend fun post(endpointUrl: String, events: List<JSONObject>): CXResult<Unit> {
        // An empty batch succeeds at once, with no request sent.
        if (events.isEmpty()) return toSuccess(Unit)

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
                // Retries are exponential, up to maxRetries attempts starting from baseDelayMs;
                // with the defaults that is 3 attempts starting at 1000 ms.
                requestClient.executeWithRetry(
                    request = request,
                    strategy = RetryStrategy.Exponential(
                        maxAttempts = maxRetries,
                        baseDelayMillis = baseDelayMs
                    )
                ).use { response ->
                    val body = response.body?.string().orEmpty()
                    when (response.code) {
                        // Only 200 and 204 count as delivered; any other 2xx or a 3xx that reaches
                        // here falls to the generic NETWORK_ERROR branch.
                        200, 204 -> toSuccess(Unit)
                        // 429 is matched before the 400..499 range, so rate limiting gets its own
                        // code and its body is not attached.
                        429 -> toFailure(CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS)
                        in 400..499 -> toFailure(
                            CloudXErrorCode.NETWORK_CLIENT_ERROR,
                            "HTTP ${response.code}: $body"
                        )
                        in 500..599 -> toFailure(
                            CloudXErrorCode.NETWORK_SERVER_ERROR,
                            "HTTP ${response.code}: $body"
                        )
                        else -> toFailure(
                            CloudXErrorCode.NETWORK_ERROR,
                            "HTTP ${response.code}: $body"
                        )
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the generic Exception catch below cannot swallow it
                // and break structured concurrency.
                throw e
            } catch (e: java.io.InterruptedIOException) {
                // InterruptedIOException extends IOException, so it must be caught first or
                // timeouts would be reported as plain network errors.
                toFailure(CloudXErrorCode.NETWORK_TIMEOUT, e.message, e)
            } catch (e: java.io.IOException) {
                toFailure(CloudXErrorCode.NETWORK_ERROR, e.message, e)
            } catch (e: Exception) {
                // Any other exception becomes INTERNAL_ERROR, so this method returns a failure
                // rather than throwing, except on cancellation.
                toFailure(CloudXErrorCode.INTERNAL_ERROR, e.message, e)
            }
        }
    }
}
