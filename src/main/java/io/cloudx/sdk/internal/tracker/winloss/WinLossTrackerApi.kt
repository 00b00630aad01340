/*
 * Posts one JSON win/loss payload to the configured endpoint with Bearer authorization from the
 * app key, and turns the outcome into a CXResult. The request is built first, then the retrying
 * call runs in an IO context. The HTTP status decides between success and a specific error code.
 * Thrown exceptions other than cancellation also become failures rather than escaping.
 */
package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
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

/**
 * HTTP client for the win/loss tracking endpoint.
 *
 * Posts JSON-encoded win/loss events to the configured endpoint URL.
 * Includes the app-specific Bearer token for authorization.
 */
internal class WinLossTrackerApi(
    context: Context,
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {
    suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                val response = httpClient.executeWithRetry(request, RetryStrategy.Exponential(3), null)
                response.use {
                    // The body is read once before the status check so every error branch can
                    // quote it; a missing body becomes an empty string.
                    val bodyText = it.body?.string().orEmpty()
                    when {
                        it.code == 200 -> Unit.toSuccess()
                        it.code == 204 -> Unit.toSuccess()
                        // Checked before the 400..499 range because the first matching branch
                        // wins, so 429 gets its own code instead of NETWORK_CLIENT_ERROR.
                        it.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        it.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyText",
                        )
                        it.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyText",
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyText",
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // failed send.
                throw e
            } catch (e: InterruptedIOException) {
                // Must precede the IOException catch, since InterruptedIOException is a subclass
                // and would otherwise be reported as a plain network error.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

}
