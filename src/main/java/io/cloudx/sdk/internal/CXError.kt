/*
 * Carries an SDK error code with an optional cause, plus the wire error code and config payload
 * the server sent with it.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/**
 * The SDK's [CloudXError]; [wireErrorCode] and [configPayload] carry what the server sent with it.
 */
internal class CXError(
    override val code: CloudXErrorCode,
    override val message: String = code.description,
    override val cause: Throwable? = null,
    val wireErrorCode: Int? = null,
    val configPayload: String? = null,
) : CloudXError {

    /**
     * Renders as the code's name, its numeric code in parentheses, then the message; toString
     * returns the same text, so logs and string conversions match.
     */
    override val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"

    override fun toString(): String = formattedMessage
}
