/*
 * Suspends until a mediator initializer reaches a final outcome, and turns its callbacks and
 * synchronous throws into one CXResult. invoke creates a fresh flag and builds init params around
 * an InitializationListener tied to the continuation and that flag. It then calls the initializer.
 * Exceptions thrown during that call become failures through the service's
 * toInitializationFailure. Each path resumes through completeOnce, so a callback and a throw
 * cannot both resume the caller.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class InitializeBlock(
    private val context: Context,
    private val serverExtras: Bundle,
    private val testMode: Boolean,
    private val mediatorName: String,
    private val initializer: CloudXMediatorInitializer,
    private val service: MediatorInitializerService
) {

    suspend operator fun invoke(): CXResult<Unit> {
        return suspendCancellableCoroutine { continuation ->
            val terminalCallbackAccepted = AtomicBoolean(false)
            // The component label is the mediator name plus a suffix: "Foo" gives
            // "FooMediatorInitializer".
            val initParams = MediatorParamsFactory.createInitParams(
                context = context,
                serverExtras = serverExtras,
                testMode = testMode,
                listener = InitializationListener(continuation, terminalCallbackAccepted),
                component = "${mediatorName}MediatorInitializer"
            )
            // If initialize returns normally without calling back, the coroutine stays suspended
            // until a listener callback arrives or the caller is cancelled.
            try {
                initializer.initialize(initParams)
            } catch (cancellation: CancellationException) {
                // Only rethrow when the caller itself was cancelled.
                if (!continuation.isActive) throw cancellation
                completeOnce(
                    continuation = continuation,
                    terminalCallbackAccepted = terminalCallbackAccepted,
                    outcome = with(service) { cancellation.toInitializationFailure() }
                )
            } catch (linkageError: LinkageError) {
                // LinkageError is an Error, not an Exception, so it needs its own catch to end as
                // a failure result instead of propagating.
                completeOnce(
                    continuation = continuation,
                    terminalCallbackAccepted = terminalCallbackAccepted,
                    outcome = with(service) { linkageError.toInitializationFailure() }
                )
            } catch (throwable: Exception) {
                completeOnce(
                    continuation = continuation,
                    terminalCallbackAccepted = terminalCallbackAccepted,
                    outcome = with(service) { throwable.toInitializationFailure() }
                )
            }
        }
    }

    companion object {

        // Resumes with the first terminal outcome only.
        internal fun completeOnce(
            continuation: CancellableContinuation<CXResult<Unit>>,
            terminalCallbackAccepted: AtomicBoolean,
            outcome: CXResult<Unit>
        ) {
            // A cancelled or already resumed continuation is left alone. The compare-and-set then
            // ensures that, of two outcomes racing past this check, only one resumes.
            if (!continuation.isActive) return
            if (terminalCallbackAccepted.compareAndSet(false, true)) {
                continuation.resume(outcome)
            }
        }
    }
}
