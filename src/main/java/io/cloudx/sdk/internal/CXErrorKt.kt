package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError

/**
 * Wire error code carried by a [CXError]; null for any other error.
 */
internal val CloudXError.wireErrorCode: Int?
    get() = (this as? CXError)?.wireErrorCode

/**
 * Config payload carried by a no-fill [CXError]; null for any other error.
 */
internal val CloudXError.noFillConfigPayload: String?
    get() = (this as? CXError)?.configPayload
