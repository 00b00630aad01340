/*
 * Posts a JSON body with caller-supplied headers to a fixed endpoint inside withIOContext and
 * turns the outcome into a CXResult. A 200 body goes to parseInitResponse, and a 204 becomes a
 * success with no response object. Other status codes and exceptions become CloudXErrorCode
 * failures, while coroutine cancellation is rethrown.
 */
package io.cloudx.sdk.internal.nefta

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
import org.json.JSONObject

/**
 * Sends the Nefta [init] request as a JSON POST to the Nefta [url].
 */

class CXNeftaApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {

    /**
     * Initializes the Nefta SDK.
     * @param requestBody - JSON body for the POST request
     * @param headers - Headers, where the "key" is the header name and the "value" is the header value
     */
    suspend fun init(requestBody: JSONObject, headers: Map<String, String>): CXResult<CXNeftaInitResponse> {
        // The JSONObject is serialized once into the POST body, and each map entry becomes one
        // added header.
        val request = Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                // use closes the response on every branch, including when parsing throws.
                httpClient.executeWithRetry(request, RetryStrategy.Constant(1), null).use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        // Only a 200 is parsed, so other 2xx codes such as 201 fall through to the
                        // generic NETWORK_ERROR branch. Malformed JSON makes parseInitResponse
                        // throw, which lands in the INTERNAL_ERROR catch.
                        response.code == 200 -> parseInitResponse(body)
                        // A 204 yields a Unit success, forced to the declared result type
                        @Suppress("UNCHECKED_CAST")
                        response.code == 204 -> Unit.toSuccess() as CXResult<CXNeftaInitResponse>
                        // This check sits before the 400..499 range, which also contains 429 and
                        // would otherwise claim it.
                        response.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        response.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        response.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of becoming a failure
                // result.
                throw e
            } catch (e: InterruptedIOException) {
                // This catch must come before the IOException catch because InterruptedIOException
                // is a subclass of it, for example on a socket timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
