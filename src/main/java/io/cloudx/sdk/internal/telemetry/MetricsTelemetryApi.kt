/*
 * Posts a JSON payload to a telemetry endpoint and turns the outcome into a CXResult. post builds
 * an authenticated request, picks a client, then runs the call with exponential retry on the IO
 * context. Status codes and exceptions become CloudXErrorCode failures, while cancellation is
 * rethrown.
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
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Internal network transport for posting generic Metrics telemetry payloads to an endpoint.
 * This is not tied to a specific event/DTO; it simply serializes a JSON object and POSTs it.
 */
internal class MetricsTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * An injected client is used for every URL; otherwise gzipClientFor is asked for a client for
     * this endpoint URL on each post.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient = httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * POST a JSON payload to the provided endpoint URL.
     * Avoid logging the payload body or headers.
     */
    internal suspend fun post(
        endpointUrl: String,
        payload: JSONObject,
    ): CXResult<Unit> {
        // The body is the payload's toString serialization, built on the caller's context before
        // the switch to IO.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                val response = client.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.Exponential(3),
                )

                // use closes the response on every branch; the body is read even on success, where
                // it is ignored.
                response.use { res ->
                    val bodyString = res.body?.string().orEmpty()

                    // Only 200 and 204 count as success; for example, 201 falls to else and
                    // becomes NETWORK_ERROR.
                    when (res.code) {
                        in 200..200 -> Unit.toSuccess()
                        in 204..204 -> Unit.toSuccess()
                        // 429 is matched before the 400..499 range, so it yields
                        // NETWORK_TOO_MANY_REQUESTS without the body text.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${res.code}: $bodyString")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${res.code}: $bodyString")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${res.code}: $bodyString")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation reaches the caller instead of becoming a failure
                // result.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to map timeouts separately.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
