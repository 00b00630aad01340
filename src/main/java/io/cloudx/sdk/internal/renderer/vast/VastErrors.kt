package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

/** A failure whose [CloudXError] carries a [VastException] with the VAST error [code]. */
internal fun vastFailure(
    code: Int,
    message: String,
    cause: Throwable? = null,
    wrapperErrorUrls: List<String> = emptyList(),
): CXResult.Failure = CXResult.Failure(
    CloudXError(
        CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
        message,
        VastException(code, message, cause, wrapperErrorUrls),
    )
)

/** The VAST error code of a failure built by [vastFailure], else null. */
internal fun CloudXError.toVastErrorCode(): Int? = (cause as? VastException)?.vastErrorCode
