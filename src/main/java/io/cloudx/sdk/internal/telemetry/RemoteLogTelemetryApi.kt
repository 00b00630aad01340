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
 * Posts a pre-built telemetry request payload to the given endpoint with bearer auth
 * using the app key. Each request is marked as internal.
 */
class RemoteLogTelemetryApi(
    private val context: Context,
    private val appKey: String,
    /**
     * Injected client, or `null` to build one gzip client per posted URL via
     * [io.cloudx.sdk.internal.httpclient.CloudXHttpClient.gzipClientFor].
     */
    private val httpClient: OkHttpClient? = null,
) {
    /** Uses the injected client, or a gzip client for [endpointUrl]. */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * Sends one telemetry request to [endpointUrl].
     *
     * @param endpointUrl full endpoint URL, used verbatim as the request URL.
     * @param payload prebuilt request JSON.
     * @return [CXResult] success on HTTP 200/204; too-many-requests for 429, client error
     *         for 4xx, server error for 5xx, network error otherwise; timeout, network or
     *         internal error when the request throws.
     */
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // With no injected client, a separate gzip client is resolved per endpoint URL on every
        // call.
        val client = clientFor(endpointUrl)
        // Retries are delegated to executeWithRetry; the result below reflects only the final
        // attempt.
        val strategy = RetryStrategy.Exponential(3)
        // Request building and client lookup happen on the caller's context; only the blocking
        // call and body read move to IO.
        return withIOContext {
            try {
                // use closes the response on every branch; the body is read before the status
                // switch so error messages can include it.
                client.executeWithRetry(request, strategy).use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // Matched before the 4xx range so rate limiting gets its own code instead
                        // of a generic client error.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Never swallow coroutine cancellation.
                throw e
            } catch (e: InterruptedIOException) {
                // Socket/call timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                // Checked after InterruptedIOException, its subclass, so timeouts are not reported
                // as plain network errors.
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Catch-all for non-IO failures such as an invalid URL, placed after the
                // cancellation rethrow so cancellation still propagates.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
