/*
 * Measures each OkHttp call and reports one telemetry metric per finished call, picked by the
 * CXRequestType tag on the request. The factory gives OkHttp a new listener for every call, so the
 * start mark, body sizes and status code kept in fields belong to that one call. OkHttp fires
 * callStart first, then the body and header events fill in sizes and the code, and callEnd or
 * callFailed turns them into a TelemetryHttp record for the collector. Untagged calls are never
 * reported.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class MetricsEventListener(
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {

    /**
     * Set in callStart; callEnd and callFailed report nothing while it is null.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestType: CXRequestType? = null

    /**
     * Zero means either no body event arrived or the body was empty, and both cases are reported
     * as a null size.
     */
    private var requestBodyBytes: Long = 0L
    private var responseBodyBytes: Long = 0L
    private var httpCode: Int? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // Requests without a CXRequestType tag leave this null, so callEnd and callFailed return
        // early for them.
        requestType = call.request().tag(CXRequestType::class.java)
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
        val requestType = requestType ?: return
        val callStartMark = callStartMark ?: return

        val durationMs = callStartMark.elapsedNow().toLong(DurationUnit.MILLISECONDS)
        val requestSize = if (requestBodyBytes > 0) requestBodyBytes else null
        val responseSize = if (responseBodyBytes > 0) responseBodyBytes else null

        telemetryCollector.track(
            requestType.toTelemetryMetric(
                durationMs = durationMs,
                httpCode = httpCode,
                requestSize = requestSize,
                responseSize = responseSize
            )
        )
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val requestType = requestType ?: return

        // Only interrupted calls and config request failures are tracked.
        if (ioe !is InterruptedIOException && requestType != CXRequestType.CONFIG) return

        val callStartMark = callStartMark ?: return

        val durationMs = callStartMark.elapsedNow().toLong(DurationUnit.MILLISECONDS)
        // Sent bytes are kept if the body finished before the failure, but status code and
        // response size are always reported as null here, even when headers had already arrived.
        val requestSize = if (requestBodyBytes > 0) requestBodyBytes else null

        telemetryCollector.track(
            requestType.toTelemetryMetric(
                durationMs = durationMs,
                httpCode = null,
                requestSize = requestSize,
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
        error: TelemetryError? = null
    ): TelemetryMetric {
        // All three request kinds share this record and differ only in the metric wrapper, e.g.
        // CONFIG becomes SdkInitRequest and BID becomes BidRequest.
        val http = TelemetryHttp(durationMs, httpCode, requestSize, responseSize, error)
        return when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
            CXRequestType.BID -> TelemetryMetric.BidRequest(http)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(http)
        }
    }

    companion object {
        fun factory(
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.getInstance()
        ): Factory {
            // OkHttp calls this lambda once per call, so each call gets its own listener and
            // fields, while all listeners share the one collector.
            return Factory { MetricsEventListener(telemetryCollector = telemetryCollector) }
        }
    }
}
