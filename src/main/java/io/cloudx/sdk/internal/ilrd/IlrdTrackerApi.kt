package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.util.CXResult

/**
 * Client for ILRD network requests.
 */
internal interface IlrdTrackerApi {

    /**
     * Send ILRD events payload.
     *
     * @param payloadJson JSON string to post.
     */
    suspend fun send(payloadJson: String): CXResult<Unit>
}
