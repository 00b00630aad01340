package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

/**
 * CloudX SDK error.
 */
public interface CloudXError {

    /**
     * Error code. See [CloudXErrorCode].
     */
    public val code: CloudXErrorCode

    /**
     * Error message. Explains the error.
     */
    public val message: String

    /**
     * Optional cause of the error.
     */
    public val cause: Throwable?

    /**
     * Formatted error message. Contains the error code and message.
     */
    public val formattedMessage: String
}

/**
 * Builds a [CloudXError] from the given [code], [message], and [cause].
 */
@JvmOverloads
public fun CloudXError(
    code: CloudXErrorCode,
    message: String = code.description,
    cause: Throwable? = null,
): CloudXError = CXError(code, message, cause)

/**
 * Builds a [CloudXError] from a [CloudXErrorCode], with optional [message] and [cause].
 */
@JvmOverloads
public fun CloudXErrorCode.toCloudXError(
    message: String? = null,
    cause: Throwable? = null,
): CloudXError = CloudXError(this, message ?: description, cause)

/**
 * Converts a [Throwable] to a [CloudXError] with [CloudXErrorCode.INTERNAL_ERROR].
 */
public fun Throwable.toCloudXError(): CloudXError =
    CloudXError(CloudXErrorCode.INTERNAL_ERROR, "Internal error: ${message}", cause = this)
