package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Common JSON media type for requests/responses. */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** Header carrying the payload version. */
internal const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"
/**
 * Sent as the value of HEADER_PAYLOAD_VERSION by withPayloadVersionV3.
 */
internal const val PAYLOAD_VERSION_V3 = "3"

/**
 * Executes one HTTP request on the IO context and returns CXResult.
 * - 200 -> onOk
 * - 204 -> onNoContent ([standardCloudXNoContentHandler] by default)
 * - 429 -> NETWORK_TOO_MANY_REQUESTS
 * - 4xx -> NETWORK_CLIENT_ERROR
 * - 5xx -> NETWORK_SERVER_ERROR
 * - else -> NETWORK_ERROR with code and body
 * - timeout -> NETWORK_TIMEOUT, IOException -> NETWORK_ERROR
 */
// 统一请求执行模板
internal suspend fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T> = { response, body ->
        standardCloudXNoContentHandler()(response, body)
    },
): CXResult<T> = withIOContext {
    try {
        // use closes the response even when a callback throws, and toResult reads the body inside
        // it; retries (5xx/429/408, I/O errors) happen in executeWithRetry.
        client.executeWithRetry(request, retry, timeoutMs).use { response ->
            response.toResult(onOk, onNoContent)
        }
    } catch (ce: CancellationException) {
        // Coroutine cancellation is rethrown so it is never turned into a failure result; without
        // this the generic Exception branch would swallow it.
        throw ce
    } catch (ste: InterruptedIOException) {
        // Caught before IOException because InterruptedIOException is a subclass; socket timeouts
        // land here as NETWORK_TIMEOUT rather than NETWORK_ERROR.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(ste.message, ste)
    } catch (ioe: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(ioe.message, ioe)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

/** 200 -> onOk; 204 -> onNoContent; other codes map to network failures. */
internal suspend inline fun <T> Response.toResult(
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> {
    // The body is read once here, before the status switch, so every branch and callback gets the
    // same string; a missing body becomes "" rather than null.
    val body = this.body?.string().orEmpty()
    return when (code) {
        200 -> onOk(this, body)

        204 -> onNoContent(this, body)

        // Checked before the 4xx range so rate limiting gets its own code; moving it below that
        // branch would fold it into NETWORK_CLIENT_ERROR.
        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
            "HTTP ${code}: $body"
        )

        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
            "HTTP ${code}: $body"
        )

        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
            "HTTP ${code}: $body"
        )
    }
}

/**
 * Provides a standard 204 handler for CloudX APIs that checks the X-CloudX-Status header:
 *   - "SDK_DISABLED" → SDK_DISABLED error
 *   - "ADS_DISABLED" → ADS_DISABLED error
 *   - otherwise (NO_BID, NO_FILL, missing header, null) → NO_FILL error
 */
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> =
    { response, _ ->
        when (val xStatus = response.header("X-CloudX-Status")) {
            "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
            "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
            else -> CloudXErrorCode.NO_FILL.toFailure()
        }
    }

/** Convenience: add Authorization: Bearer <appKey> */
internal fun Request.Builder.withBearerAuth(appKey: String) = this
    .header("Authorization", "Bearer $appKey")

/** Inject the v3 payload header */
internal fun Request.Builder.withPayloadVersionV3() =
    this.header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)
