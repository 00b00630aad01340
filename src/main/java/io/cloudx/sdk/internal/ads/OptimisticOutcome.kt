/*
 * Result of a load: either a loaded ad handed back at once while its completion is still pending,
 * or the final result after waiting.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.Deferred

internal sealed class OptimisticOutcome<T : AdWrapper> {
    data class Optimistic<T : AdWrapper>(
        val loadedAd: LoadedAd<T>,
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
    ) : OptimisticOutcome<T>()

    data class Blocking<T : AdWrapper>(
        val result: CXResult<LoadedAd<T>>,
    ) : OptimisticOutcome<T>()
}
