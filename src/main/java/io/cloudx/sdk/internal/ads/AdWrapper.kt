package io.cloudx.sdk.internal.ads

import java.util.concurrent.CancellationException

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/**
 * Closes [this] gate as soon as [job] is cancelled. The handler runs on cancellation
 * (`onCancelling`), so the close lands before the coroutine unwinds. A job that completes
 * normally does not close the gate.
 * Returns the completion handle so the caller can dispose the hook.
 */
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job): DisposableHandle =
    job.invokeOnCompletion(
        onCancelling = true,
        invokeImmediately = true,
    ) { cause ->
        if (cause is CancellationException) close()
    }
