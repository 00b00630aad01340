/*
 * Sends a crash report as a JSON POST and turns the outcome into a CXResult instead of throwing.
 * The request carries the payload-version, bearer-auth and internal markers. It is then run with
 * an Exponential(3) retry strategy inside withIOContext. Status codes and exceptions each map to a
 * CloudXErrorCode; only cancellation propagates.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST wrapper for embedded crash reports. On 200/204 → Success, other status codes → Failure,
 * network errors → Failure.
 */
internal class CrashTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * An injected client takes precedence; otherwise a client is requested from
     * CloudXHttpClient.gzipClientFor for each call's endpoint.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                // use closes the response even if mapping throws; the body is read for every
                // status so failure messages can include it.
                client.executeWithRetry(request, RetryStrategy.Exponential(3), null).use { r ->
                    val bodyText = r.body?.string().orEmpty()
                    when (r.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // 429 must come before the 400..499 range because when picks the first
                        // matching branch; this failure carries no body text.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${r.code}: $bodyText"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${r.code}: $bodyText"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${r.code}: $bodyText"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic Exception
                // branch below.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is an IOException, so it must be caught first to report
                // timeouts separately.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception becomes INTERNAL_ERROR rather than escaping to the caller.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

}
