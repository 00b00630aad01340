/*
 * Bridges an adapter's init callbacks to a suspended coroutine: each callback resumes the
 * continuation with success or the reported failure, once only.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AwaitInitListener(
    private val continuation: CancellableContinuation<CXResult<Unit>>,
) : CloudXAdapterInitListener {
    override fun onInitialized() {
        // The isActive check makes a repeated callback, or one after cancellation, a no-op.
        if (continuation.isActive) {
            continuation.resume(Unit.toSuccess())
        }
    }

    override fun onInitializationFailed(error: CloudXError) {
        if (continuation.isActive) {
            continuation.resume(CXResult.Failure(error))
        }
    }
}
