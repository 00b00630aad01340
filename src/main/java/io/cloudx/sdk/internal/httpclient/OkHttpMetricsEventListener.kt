/*
 * Records one telemetry metric for each HTTP call, using OkHttp's call lifecycle events. The
 * factory builds a new listener for each call, so the fields hold the state of one call only.
 * callStart takes a monotonic start mark and reads the CXRequestType and auction tags from the
 * request. The body and header callbacks store byte counts and the status code as they arrive.
 * callEnd or callFailed then turns these into a TelemetryHttp, wrapped in the metric that matches
 * the request type.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError

import java.io.IOException
import java.io.InterruptedIOException

import kotlin.time.TimeSource

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class OkHttpMetricsEventListener(
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {

    /**
     * Stays null until callStart runs; without it, callEnd and callFailed drop the metric.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestType: CXRequestType? = null
    private var auction: TelemetryAuctionContext? = null
    private var requestBodyBytes: Long = 0
    private var responseBodyBytes: Long = 0
    private var httpCode: Int? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // Either tag may be missing. A missing request type turns off tracking for this call,
        // while a missing auction only leaves BidRequest without context.
        call.request().let { request ->
            requestType = request.tag(CXRequestType::class.java)
            auction = request.tag(TelemetryAuctionContext::class.java)
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        val type = requestType ?: return
        val requestDurationMs = callStartMark?.elapsedNow()?.inWholeMilliseconds ?: return
        // Zero byte counts, such as a body that was never sent or read, are reported as null
        // rather than 0.
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = requestDurationMs,
                httpCode = httpCode,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = responseBodyBytes.takeIf { it > 0 },
            )
        )
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val type = requestType ?: return

        // Track timeouts, and any failure of config requests
        val isTimeout = ioe is InterruptedIOException
        // Example: a SocketTimeoutException on a BID call is tracked and a refused connection on
        // it is not, while either one on a CONFIG call is tracked.
        if (!isTimeout && type != CXRequestType.CONFIG)
            return

        val requestDurationMs = callStartMark?.elapsedNow()?.inWholeMilliseconds ?: return
        // A failure reports no status code and no response size, even if headers arrived before
        // it.
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = requestDurationMs,
                httpCode = null,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = null,
                error = ioe.toCloudXError().toTelemetryError(),
            )
        )
    }

    private fun CXRequestType.toTelemetryMetric(
        durationMs: Long,
        httpCode: Int? = null,
        requestSize: Long? = null,
        responseSize: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric {
        val httpMetric = TelemetryHttp(durationMs, httpCode, requestSize, responseSize, error)
        return when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(httpMetric)
            // Only bid metrics carry the auction context captured in callStart.
            CXRequestType.BID -> TelemetryMetric.BidRequest(httpMetric, auction)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(httpMetric)
        }
    }

    companion object {
        /**
         * Returns a factory that builds a new listener for each call, so concurrent calls never
         * share the per-call fields.
         */
        fun factory(
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
        ): Factory = Factory { OkHttpMetricsEventListener(telemetryCollector) }
    }
}
