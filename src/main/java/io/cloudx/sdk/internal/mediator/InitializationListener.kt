/*
 * Turns a mediator initializer's callbacks into the result of a suspended coroutine. Success
 * resumes with Unit and failure resumes with the reported error. Both go through
 * InitializeBlock.completeOnce with one shared AtomicBoolean, so only the first callback takes
 * effect.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class InitializationListener(
    private val continuation: CancellableContinuation<CXResult<Unit>>,
    private val terminalCallbackAccepted: AtomicBoolean
) : CloudXMediatorInitListener {
    override fun onInitialized(extras: Bundle) {
        InitializeBlock.completeOnce(continuation, terminalCallbackAccepted, Unit.toSuccess())
    }

    /**
     * The extras are dropped here, and only the error reaches the waiting caller.
     */
    override fun onInitializationFailed(error: CloudXError, extras: Bundle) {
        InitializeBlock.completeOnce(continuation, terminalCallbackAccepted, CXResult.Failure(error))
    }
}
