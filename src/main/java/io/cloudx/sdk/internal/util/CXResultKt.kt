/*
 * Extension helpers that wrap a value in Success, or turn an error or error code into a Failure.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun <R> R.toSuccess(): CXResult.Success<R> = CXResult.Success(this)

internal fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

/**
 * JvmOverloads lets Java callers omit message and cause.
 */
@JvmOverloads
internal fun CloudXErrorCode.toFailure(
    message: String? = null,
    cause: Throwable? = null
): CXResult.Failure {
    return toCloudXError(
        message = message,
        cause = cause
    ).toFailure()
}
