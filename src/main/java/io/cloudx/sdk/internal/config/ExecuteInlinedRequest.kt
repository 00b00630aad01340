/*
 * Runs the request through executeWithRetry and reads the body once inside use, so the response is
 * always closed. It then maps the status code to a CXResult. Only a 200 body is parsed. The second
 * value of each branch's pair marks that case, so the parsed config can get the raw body attached.
 * Cancellation is rethrown, I/O exceptions become timeout or network failures, and any other
 * exception becomes an internal error.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Executes [request] with retries and maps the HTTP response to a [Config] result.
 * A 200 body is parsed and kept as the config's raw JSON; a 204 response is
 * handed to [callee]; other statuses and exceptions become failures.
 */
internal suspend inline fun executeInlinedRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy,
    timeoutMs: Long?,
    crossinline callee: (Response, String) -> CXResult<out Config>,
): CXResult<out Config> =
    try {
        val response = client.executeWithRetry(request, retry, timeoutMs)
        // This is assigned only in the 200 branch and read only when fromBody is true, so the
        // lateinit is never read before it is set.
        lateinit var json: String
        val (value, fromBody) =
            response.use { resp ->
                val bodyText = resp.body?.string().orEmpty()
                // Branch order matters: 429 is tested before the 400..499 range, so it gets its
                // own code. For example, a 404 becomes a client error whose message is "HTTP 404:
                // " followed by the body.
                when (val code = resp.code) {
                    204 -> callee(resp, bodyText) to false
                    429 -> io.cloudx.sdk.CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure() to false
                    in 400..499 -> io.cloudx.sdk.CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                        message = "HTTP ${resp.code}: $bodyText",
                    ) to false
                    in 500..599 -> io.cloudx.sdk.CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                        message = "HTTP ${resp.code}: $bodyText",
                    ) to false
                    200 -> {
                        json = bodyText
                        jsonToConfig(bodyText) to true
                    }
                    else -> io.cloudx.sdk.CloudXErrorCode.NETWORK_ERROR.toFailure(
                        message = "HTTP $code: $bodyText",
                    ) to false
                }
            }
        if (!fromBody) {
            value
        } else {
            when (value) {
                is CXResult.Success -> CXResult.Success(
                    value.value.copy(rawJson = json)
                )
                is CXResult.Failure -> value
            }
        }
    } catch (e: CancellationException) {
        // This must come before the Exception catch, so that coroutine cancellation propagates
        // instead of becoming a failure result.
        throw e
    } catch (e: InterruptedIOException) {
        // InterruptedIOException is a subclass of IOException, so catching it first maps timeouts
        // to NETWORK_TIMEOUT instead of NETWORK_ERROR.
        io.cloudx.sdk.CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
            message = e.message,
            cause = e,
        )
    } catch (e: IOException) {
        io.cloudx.sdk.CloudXErrorCode.NETWORK_ERROR.toFailure(
            message = e.message,
            cause = e,
        )
    } catch (e: Exception) {
        io.cloudx.sdk.CloudXErrorCode.INTERNAL_ERROR.toFailure(
            message = e.message,
            cause = e,
        )
    }
