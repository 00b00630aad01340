/*
 * Wraps an adapter initializer's callback-based start as a suspending call that returns
 * CXResult<Unit>. The init params carry a listener built from the continuation, so the outcome
 * comes back through that listener unless initialize throws synchronously.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun awaitAdapterInitBlock(
    context: Context,
    serverExtras: Bundle,
    testMode: Boolean,
    adNetwork: AdNetwork,
    initializer: CloudXAdapterInitializer
): CXResult<Unit> = suspendCancellableCoroutine { cont ->
    val initParams = AdapterParamsFactory.createInitParams(
        context,
        serverExtras,
        testMode,
        AwaitInitListener(cont),
        "${adNetwork}AdapterInitializer"
    )
    // A synchronous exception becomes a Failure. Cancellation is rethrown so that the coroutine
    // still cancels normally.
    try {
        initializer.initialize(initParams)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Resuming twice throws, so this skips the resume if the listener already resumed or the
        // coroutine was cancelled.
        if (cont.isActive) {
            cont.resume(e.toCloudXError().toFailure())
        }
    }
}
