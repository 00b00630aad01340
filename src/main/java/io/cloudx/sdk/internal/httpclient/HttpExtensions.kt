package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// 统一请求执行模板
internal suspend fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy,
    timeoutMs: Long?,
    onOk: suspend (Response, String) -> CXResult<T>
): CXResult<T> = try {
    val resp = executeWithRetry(client, request, retry, timeoutMs)
    resp.use { r ->
        val body = r.body?.string().orEmpty()
        when (r.code) {
            200 -> onOk(r, body)
            // Unchecked cast: a 204 yields success of Unit whatever T is, so callers expecting a
            // value must tolerate Unit.
            204 -> toSuccess(Unit) as CXResult<T>
            // Checked before the 400..499 range, which would otherwise also match 429.
            429 -> toFailure(
                CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS
            )

            in 400..499 -> toFailure(
                CloudXErrorCode.NETWORK_CLIENT_ERROR,
                "HTTP ${r.code}: $body"
            )

            in 500..599 -> toFailure(
                CloudXErrorCode.NETWORK_SERVER_ERROR,
                "HTTP ${r.code}: $body"
            )

            else -> toFailure(CloudXErrorCode.NETWORK_ERROR, "HTTP ${r.code}: $body")
        }
    }
} catch (ce: CancellationException) {
    // Coroutine cancellation is rethrown so it is never turned into a failure result; without this
    // the generic Exception branch would swallow it.
    throw ce
} catch (ste: java.io.InterruptedIOException) {
    // Caught before IOException because InterruptedIOException is a subclass; socket timeouts land
    // here as NETWORK_TIMEOUT rather than NETWORK_ERROR.
    toFailure(CloudXErrorCode.NETWORK_TIMEOUT, ste.message, ste)
} catch (ioe: IOException) {
    toFailure(CloudXErrorCode.NETWORK_ERROR, ioe.message, ioe)
} catch (e: Exception) {
    toFailure(CloudXErrorCode.INTERNAL_ERROR, e.message, e)
}
