package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Internal thread utilities for managing coroutine dispatchers and scopes.
 *
 * Provides standardized coroutine scopes for main and IO threads.
 * Used internally by SDK components to maintain consistent threading behavior.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ThreadUtils {

    /**
     * Main dispatcher for UI operations and view interactions.
     */
    val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * Immediate main dispatcher that prioritizes synchronous execution when
     * already on the main thread. Useful for minimizing latency.
     */
    val MainImmediateDispatcher: CoroutineDispatcher by lazy {
        // Lazy so that Dispatchers.Main.immediate is looked up only on first use of this property.
        Dispatchers.Main.immediate
    }

    /**
     * IO dispatcher for network requests and background processing.
     */
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Creates a new coroutine scope with standard exception handling and dispatcher.
     *
     * @param tag Logging identifier for debugging
     * @param dispatcher Coroutine dispatcher for the scope
     */
    internal fun createScope(
        tag: String,
        dispatcher: CoroutineDispatcher = MainDispatcher,
    ): CoroutineScope {
        // One handler per scope; with SupervisorJob a failed child reaches this handler without
        // cancelling its siblings or the scope.
        val componentExceptionHandler = CoroutineExceptionHandler { _, exception ->
            CXLogger.e(tag, "Uncaught coroutine exception", exception)

            // Best-effort telemetry; no-op when the SDK isn't initialized yet.
            val telemetryMessage = "Uncaught coroutine exception in $tag: " +
                "${exception.message ?: exception::class.simpleName}"
            // The stack is rendered before the runCatching block, so telemetry gets the full trace
            // text.
            val telemetryStack = exception.stackTraceToString()
            // Telemetry failures are swallowed so that reporting an exception can never throw out
            // of the handler itself.
            runCatching {
                val sdk = CXSdk.getInstanceOrNull()
                sdk?.sdkContext?.eventTelemetryTracker?.trackError(telemetryMessage, telemetryStack)
            }
        }

        // Each call returns an independent scope; the caller owns it and must cancel it to stop
        // its coroutines.
        return CoroutineScope(
            SupervisorJob() + dispatcher + componentExceptionHandler
        )
    }

    /**
     * Creates a new coroutine scope for main thread operations.
     * Typically used by SDK components that interact with UI.
     *
     * @param tag Logging identifier for debugging
     * @return CoroutineScope configured for main thread
     */
    fun createMainScope(tag: String): CoroutineScope =
        createScope(tag, dispatcher = MainDispatcher)

    /**
     * Creates a new coroutine scope for prioritized main thread operations.
     * Prefer this when immediate execution on the main thread is beneficial.
     *
     * @param tag Logging identifier for debugging
     * @return CoroutineScope configured for immediate main thread execution
     */
    fun createMainImmediateScope(tag: String): CoroutineScope =
        createScope(tag, dispatcher = MainImmediateDispatcher)

    /**
     * Creates a new coroutine scope for IO operations.
     * Typically used by components handling network requests or file operations.
     *
     * @param tag Logging identifier for debugging
     * @return CoroutineScope configured for IO thread
     */
    fun createIOScope(tag: String): CoroutineScope =
        createScope(tag, dispatcher = IODispatcher)

    /**
     * Created lazily so the Handler exists only once something needs to post to the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs [block] on the main (UI) thread.
     *
     * If we're already on the main thread, executes synchronously.
     */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs synchronously before runOnMain returns; from any other
        // thread it is queued and runs later, so callers cannot rely on it having finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
