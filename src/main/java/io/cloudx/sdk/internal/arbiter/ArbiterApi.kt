/*
 * Sends one authenticated JSON POST to the arbiter endpoint with no retries and turns every
 * outcome into a CXResult. The HTTP status picks the success or error code, and exceptions become
 * timeout, network or internal failures; only cancellation is rethrown.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * HTTP client for the Arbiter endpoint.
 *
 * ## Request / Response contract
 * - **Method:** POST with JSON body [requestJson]
 * - **Response 200:** JSON parsed into [ArbiterResponse]
 * - **Response 204:** No content. Emits [CloudXArbiterPlatform.NONE].
 * - **Any other code / error:** Propagated as failure.
 *
 * By default the client comes from [CloudXHttpClient.gzipClientFor].
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {
    /**
     * appKey is sent as the bearer token.
     */
    suspend fun runArbiter(
        appKey: String,
        requestJson: JSONObject
    ): CXResult<ArbiterResponse> {
        // The request is tagged by the CXRequestType class, so code that reads that tag can tell
        // this call is an arbiter request.
        val req = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .markInternal()
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        return withIOContext {
            try {
                // The body is read before branching so that error branches can quote it, and a
                // missing body becomes "". The use block closes the response on every path.
                httpClient.executeWithRetry(req, RetryStrategy.None, timeoutMs).use { resp ->
                    val bodyText = resp.body?.string().orEmpty()
                    when (resp.code) {
                        200 -> jsonToArbiterResponse(bodyText)
                        // An empty 204 is a success, not a failure: the result names no platform
                        // and carries no bid id or extras.
                        204 -> ArbiterResponse(
                            platform = CloudXArbiterPlatform.NONE,
                            platformName = CloudXArbiterPlatform.NONE.name,
                            bidId = null,
                            extras = emptyMap(),
                        ).toSuccess()
                        // This branch must come before the 400..499 range, since when takes the
                        // first match. A 404, for example, gives NETWORK_CLIENT_ERROR with "HTTP
                        // 404: " and the body.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 ->
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${resp.code}: $bodyText")
                        in 500..599 ->
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${resp.code}: $bodyText")
                        else ->
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${resp.code}: $bodyText")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation propagating; this catch must come before
                // the generic Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which covers socket timeouts, extends IOException, so
                // this catch must come first.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(message = e.message, cause = e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(message = e.message, cause = e)
            } catch (e: Exception) {
                // Any other exception from the call or from building the result is reported as an
                // internal error.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(message = e.message, cause = e)
            }
        }
    }
}
