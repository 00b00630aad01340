/*
 * Wraps calls into mediator adapters so that load, show, readiness checks and teardown turn thrown
 * exceptions and linkage errors into CXResult failures or log entries. Load and show check
 * isDestroyed, read the thread requirement, then hand a block to dispatchMediatorOperation that
 * checks isDestroyed again before calling the adapter. Load suspends until the adapter calls one
 * of its two callbacks, and a shared AtomicBoolean lets only the first outcome resume.
 * destroyMediatorOnce runs teardown once per caller-owned flag, clearing the listener before
 * destroying.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T : Any> runMediatorLoad(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    start: (
        onLoaded: (T) -> Unit,
        onLoadFailed: (CloudXError) -> Unit,
    ) -> Unit,
): CXResult<T> {
    // The wrapper may be destroyed between this check and the one inside the dispatched block, so
    // both are needed.
    if (isDestroyed()) return destroyedMediatorFailure()
    return try {
        // Reading the requirement inside try means an adapter that throws here yields a failure
        // instead of propagating.
        val threadRequirement = requirement()
        dispatchMediatorOperation(threadRequirement) {
            if (isDestroyed()) {
                destroyedMediatorFailure()
            } else {
                awaitMediatorResult(
                    operation = "load",
                    start = start,
                )
            }
        }
    } catch (err: CancellationException) {
        // Rethrows if the caller was cancelled; otherwise the mediator's own cancellation is a failure.
        currentCoroutineContext().ensureActive()
        toMediatorFailure(err, "load")
    } catch (err: LinkageError) {
        toMediatorFailure(err, "load")
    } catch (err: Exception) {
        toMediatorFailure(err, "load")
    }
}

suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> {
    if (isDestroyed()) return destroyedMediatorFailure()
    return try {
        val threadRequirement = requirement()
        dispatchMediatorOperation(threadRequirement) {
            if (isDestroyed()) {
                destroyedMediatorFailure()
            } else {
                // A throw from show() skips the success result and reaches the outer catch blocks.
                show()
                Unit.toSuccess()
            }
        }
    } catch (err: CancellationException) {
        // Rethrows if the caller was cancelled; otherwise the mediator's own cancellation is a failure.
        currentCoroutineContext().ensureActive()
        toMediatorFailure(err, "show")
    } catch (err: LinkageError) {
        toMediatorFailure(err, "show")
    } catch (err: Exception) {
        toMediatorFailure(err, "show")
    }
}

private suspend fun <T : Any> awaitMediatorResult(
    operation: String,
    start: (
        onLoaded: (T) -> Unit,
        onLoadFailed: (CloudXError) -> Unit,
    ) -> Unit,
): CXResult<T> {
    return suspendCancellableCoroutine { cont ->
        val finished = AtomicBoolean(false)
        try {
            // The adapter may call back later from any thread. If start calls onLoaded and then
            // throws, the catch still calls completeOnce, but the flag ignores it and the load
            // stays a success.
            start(
                { result -> cont.completeOnce(finished, result.toSuccess()) },
                { error -> cont.completeOnce(finished, error.toFailure()) },
            )
        } catch (err: LinkageError) {
            cont.completeOnce(finished, toMediatorFailure(err, operation))
        } catch (err: Exception) {
            cont.completeOnce(finished, toMediatorFailure(err, operation))
        }
    }
}

// Only the first result resumes the continuation.
private fun <T : Any> CancellableContinuation<CXResult<T>>.completeOnce(
    finished: AtomicBoolean,
    result: CXResult<T>,
) {
    // A second resume of the same continuation would throw IllegalStateException, so later
    // callbacks are dropped here.
    if (finished.compareAndSet(false, true)) resume(result)
}

private fun toMediatorFailure(throwable: Throwable, operation: String) =
    toMediatorError(throwable, operation).toFailure()

private fun toMediatorError(throwable: Throwable, operation: String) =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError(
        "Mediator $operation threw: ${throwable.message ?: throwable::class.java.simpleName}",
        throwable,
    )

private fun destroyedMediatorFailure() =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("Mediator wrapper destroyed")

/**
 * Returns null when block finishes normally, otherwise the wrapped error, so callers branch on
 * nullability.
 */
private inline fun mediatorErrorOrNull(operation: String, block: () -> Unit): CloudXError? {
    return try {
        block()
        null
    } catch (err: LinkageError) {
        toMediatorError(err, operation)
    } catch (err: Exception) {
        toMediatorError(err, operation)
    }
}

private inline fun runMediatorSafely(logger: CloudXLogger, operation: String, block: () -> Unit) {
    mediatorErrorOrNull(operation, block)?.let { error ->
        logger.e(error.formattedMessage, error.cause)
    }
}

fun readMediatorReadiness(
    logger: CloudXLogger,
    isDestroyed: () -> Boolean,
    isReady: () -> Boolean,
): Boolean {
    // A destroyed wrapper reports not ready without touching the adapter.
    if (isDestroyed()) return false
    return try {
        isReady()
    } catch (err: LinkageError) {
        logger.e("Failed to read mediator readiness", err)
        false
    } catch (err: Exception) {
        logger.e("Failed to read mediator readiness", err)
        false
    }
}

fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroy: () -> Unit,
) {
    // Only the first caller wins the flag. Later calls return at once, even if the first teardown
    // threw.
    if (!destroyed.compareAndSet(false, true)) return
    runMediatorSafely(logger, "clear listener", clearListener)
    // A logged failure in clearing the listener does not prevent destroy from running.
    runMediatorSafely(logger, "destroy", destroy)
}
