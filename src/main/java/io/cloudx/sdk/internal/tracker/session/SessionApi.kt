/*
 * Posts a session payload to a fixed endpoint, signed with bearer auth from the app key, and turns
 * the HTTP outcome into a CXResult. send builds the request first, then runs the blocking call and
 * the response handling inside withIOContext. Only status 200 or 204 counts as success. Other
 * statuses and thrown exceptions become CloudX error codes, except cancellation, which is
 * rethrown.
 */
package io.cloudx.sdk.internal.tracker.session

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

class SessionApi(
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance()
) {
    suspend fun send(payloadJson: String): CXResult<Unit> {
        // The body is sent verbatim, so the caller must supply JSON that is already serialized.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                val response = httpClient.executeWithRetry(
                    request,
                    RetryStrategy.Constant(1),
                    null
                )

                // use closes the response on every branch, including the early returns. The body
                // is read in full before the status check so that error messages can include it; a
                // null body becomes an empty string.
                response.use { resp ->
                    val bodyText = resp.body?.string().orEmpty()

                    when (resp.code) {
                        200 -> return@withIOContext Unit.toSuccess()
                        204 -> return@withIOContext Unit.toSuccess()
                        // Listed before the 400..499 range because when takes the first branch
                        // that matches; otherwise a 429 would be reported as a generic client
                        // error.
                        429 -> return@withIOContext CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> {
                            return@withIOContext CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                "HTTP ${resp.code}: $bodyText"
                            )
                        }

                        in 500..599 -> {
                            return@withIOContext CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                "HTTP ${resp.code}: $bodyText"
                            )
                        }

                        else -> {
                            // Covers codes outside 200, 204 and 400..599; for example, a 302
                            // yields NETWORK_ERROR with text like "HTTP 302: ".
                            return@withIOContext CloudXErrorCode.NETWORK_ERROR.toFailure(
                                "HTTP ${resp.code}: $bodyText"
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being swallowed by
                // the general Exception catch below.
                throw e
            } catch (e: InterruptedIOException) {
                // Must come before the IOException catch because InterruptedIOException, the
                // parent of socket timeouts, is a subclass of it.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
