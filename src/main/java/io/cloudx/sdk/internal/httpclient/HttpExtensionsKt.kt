/*
 * Runs one HTTP request through executeWithRetry and turns the outcome into a CXResult. The status
 * code picks either a caller-supplied handler (200, 204) or a fixed error code. Exceptions become
 * timeout, network or internal failures, but cancellation is rethrown.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private suspend fun <T> executeRequestOnce(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy,
    timeoutMs: Long?,
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> {
    return try {
        // The body is read fully into a string before branching, and a missing body becomes an
        // empty string; use closes the response after the chosen branch returns.
        executeWithRetry(client, request, retry, timeoutMs).use { response ->
            val body = response.body?.string().orEmpty()
            when (response.code) {
                200 -> onOk(response, body)
                204 -> onNoContent(response, body)
                // 429 must come before the 400..499 range because when takes the first match; for
                // example, 429 gives NETWORK_TOO_MANY_REQUESTS, while 404 gives
                // NETWORK_CLIENT_ERROR with "HTTP 404: " plus the body.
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
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it keeps propagating.
        // InterruptedIOException (which includes SocketTimeoutException) is a subclass of IOException,
        // so checking for it first ensures timeouts are properly classified as NETWORK_TIMEOUT.
        // Other I/O errors are classified as NETWORK_ERROR.
        throw e
    } catch (e: InterruptedIOException) {
        toFailure(CloudXErrorCode.NETWORK_TIMEOUT, e.message, e)
    } catch (e: IOException) {
        toFailure(CloudXErrorCode.NETWORK_ERROR, e.message, e)
    } catch (e: Exception) {
        // Exceptions thrown inside the onOk or onNoContent handlers also land here and become
        // INTERNAL_ERROR.
        toFailure(CloudXErrorCode.INTERNAL_ERROR, e.message, e)
    }
}
