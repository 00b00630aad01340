package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.InterruptedIOException
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * API client for tracker endpoints.
 *
 * Sends tracking events as GET requests with the event data passed as query parameters.
 *
 * Uses [RetryStrategy.Exponential] for retries.
 * Returns [CXResult] with appropriate error codes on failure.
 */
internal class EventTrackerApi(
    context: Context,
    private val baseEndpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {
    /**
     * Sends a tracking event to the specified endpoint path.
     *
     * @param pathSegment The endpoint path appended to the base URL
     * @param encodedData Encoded event data for the "impression" query parameter
     * @param campaignId The campaign ID for query parameter
     * @param eventName The event name for query parameter
     * @return [CXResult] containing Unit on success or a failure with an error code
     */
    suspend fun send(
        pathSegment: String,
        encodedData: String,
        campaignId: String,
        eventName: String,
    ): CXResult<Unit> {
        // A malformed base URL or path makes toHttpUrl throw here, outside the try below, so the
        // exception reaches the caller. impression and campaignId pass through URLEncoder and then
        // through addQueryParameter, which encodes them again, while eventName is encoded once.
        // For example, a space in campaignId arrives as "%2B".
        val url = "$baseEndpointUrl/$pathSegment"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("impression", URLEncoder.encode(encodedData, "UTF-8"))
            .addQueryParameter("campaignId", URLEncoder.encode(campaignId, "UTF-8"))
            .addQueryParameter("eventName", eventName)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        return withIOContext {
            try {
                // use closes the response after the body is read, including when mapping fails.
                httpClient.executeWithRetry(
                    request,
                    RetryStrategy.Exponential(maxRetries = 3),
                    null,
                ).use { response ->
                    val responseBody = response.body?.string() ?: ""
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess() // No content is success
                        // 429 must stay above the 400..499 branch, because when takes the first
                        // match.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates instead of
                // becoming a failure result. This catch must stay ahead of the Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which includes socket timeouts, is an IOException
                // subclass, so it must be caught before IOException to map to NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception, for example from reading the body, becomes INTERNAL_ERROR
                // rather than escaping.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
