/*
 * Builds a JSON POST to the configured endpoint with bearer auth from the app key and executes it
 * on the IO context, passing RetryStrategy.None. The HTTP status and any thrown exception are
 * mapped to a CXResult, so callers get failures as values, except cancellation.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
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

internal class IlrdTrackerApiImpl(
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient,
) : IlrdTrackerApi {

    override suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                // The body is read before the status check so the client, server and other failure
                // messages can include it; use closes the response afterwards.
                httpClient.executeWithRetry(request, RetryStrategy.None, null).use { response ->
                    val body = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // 429 is checked before the 400..499 range, and when takes the first
                        // match, so it yields NETWORK_TOO_MANY_REQUESTS without the body.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into a failure result by the
                // catch-all Exception branch below.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first;
                // for example, a socket timeout maps to NETWORK_TIMEOUT, not NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
