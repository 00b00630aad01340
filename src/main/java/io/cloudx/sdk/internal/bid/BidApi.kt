/*
 * Fetches a bid for an ad auction and returns either a parsed BidResponse or a CloudX error code.
 * requestBid first asks the override loader for a response, and any success or failure it gives is
 * returned without touching the network. Otherwise it builds an authenticated JSON POST, tags it
 * with the request type and auction telemetry context, and sends it through the retrying client on
 * the IO context. It then maps the HTTP status to a result, passing 200 bodies to the SDK's
 * auction config sink before parsing them.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests ad bid from CloudX API.
 */
internal class BidApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMillis: Long,
    private val maxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {

    suspend fun requestBid(
        appKey: String,
        payload: BidRequestPayload,
        telemetryAuction: TelemetryAuctionContext,
    ): CXResult<BidResponse> {
        // Any result that is neither Success nor Failure falls through to the network request
        // below.
        val override = bidResponseOverrideLoader.loadBidResponseOverride()
        if (override is CXResult.Success) {
            return parseSuccessBid(override.value)
        }
        if (override is CXResult.Failure) {
            return override
        }

        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .tag(TelemetryAuctionContext::class.java, telemetryAuction)
            .post(payload.bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val noContentHandler = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                // Uses a constant retry policy of maxRetries attempts with timeoutMillis as the
                // timeout. The body is read once into bodyText, which serves both parsing and
                // error messages, and use closes the response afterwards.
                httpClient.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.Constant(maxRetries),
                    timeoutMs = timeoutMillis,
                ).use { response ->
                    val bodyText = response.body?.string().orEmpty()

                    when (response.code) {
                        200 -> {
                            // The body may carry a config envelope for in-session config updates.
                            CXSdk.instanceOrNull?.auctionConfigSignalSink?.onAuctionResponse(bodyText)
                            parseSuccessBid(bodyText)
                        }

                        204 -> {
                            noContentHandler(response, bodyText)
                        }

                        // This branch must come before the 400..499 range, because when takes the
                        // first match, so a 429 never becomes NETWORK_CLIENT_ERROR.
                        429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }

                        in 400..499 -> {
                            // For example, a 404 with body "x" gives the message "HTTP 404: x".
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $bodyText")
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $bodyText")
                        }

                        else -> {
                            // Reached by any status outside 200, 204, 400..599, such as 201 or
                            // 302.
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $bodyText")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a failure
                // result. It must precede the Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException, of which it is a subclass, so timeouts map to
                // NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Also covers exceptions thrown while parsing the body or notifying the config
                // sink inside the try.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    /**
     * Shared by the override and network paths, so both parse with the same telemetry tracker.
     */
    private suspend fun parseSuccessBid(json: String): CXResult<BidResponse> =
        jsonToBidResponse(json, eventTelemetryTracker)

}
