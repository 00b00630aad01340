/*
 * Posts a batch of events as one JSON request to a fixed endpoint and turns the outcome into a
 * CXResult. send builds the body with List<EventAM>.toJson, runs the call on the IO context
 * through executeWithRetry with an exponential strategy capped at RETRY_LIMIT retries, then maps
 * the HTTP status to success or an error code. Transport and unexpected exceptions also become
 * failures, while cancellation is rethrown.
 */
package io.cloudx.sdk.internal.tracker.bulk

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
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

private const val RETRY_LIMIT = 3

internal class EventTrackerBulkApi(
    context: Context,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    suspend fun send(items: List<EventAM>): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .post(items.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                // No per-request timeout override
                val resp = httpClient.executeWithRetry(request, RetryStrategy.Exponential(maxRetries = RETRY_LIMIT), null)

                resp.use {
                    // The body is read for every status, and a missing body becomes an empty
                    // string, so failure messages can quote it; use closes the response
                    // afterwards.
                    val bodyStr = resp.body?.string().orEmpty()
                    when (resp.code) {
                        // Only 200 and 204 count as success; another 2xx such as 201 falls to the
                        // else branch and becomes NETWORK_ERROR.
                        200 -> Unit.toSuccess()

                        204 -> Unit.toSuccess()

                        // Matched before the 400..499 range, so 429 gets its own code and carries
                        // no message.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${resp.code}: $bodyStr"
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${resp.code}: $bodyStr"
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${resp.code}: $bodyStr"
                        )
                    }
                }

            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of turning into a failure
                // result.
                throw e

            } catch (e: InterruptedIOException) {
                // Caught before its parent IOException, so socket timeouts, which are
                // InterruptedIOExceptions, map to NETWORK_TIMEOUT rather than NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                    e.message,
                    e
                )

            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(
                    e.message,
                    e
                )

            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(
                    e.message,
                    e
                )
            }
        }
    }
}
