package io.cloudx.sdk.internal.telemetry

/**
 * Why a loaded bid was not shown, sent as `lossReason` on the loss event. Codes follow the
 * OpenRTB loss reason list.
 */
internal enum class LossReason(val code: Int) {
    /** The ad expired before it was shown (OpenRTB 2: impression opportunity expired). */
    EXPIRED(2),
}
