package io.cloudx.sdk

/**
 * True if the code is a network client error, which should not be retried.
 */
public inline val CloudXErrorCode.isNonRetryableClientError: Boolean
    get() = this == CloudXErrorCode.NETWORK_CLIENT_ERROR
