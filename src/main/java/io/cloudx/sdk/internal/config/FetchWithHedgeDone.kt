package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.Deferred

// Yields the deferred itself so the caller can tell which request finished first.
private suspend inline fun fetchWithHedgeDone(deferred: Deferred<CXResult<Config>>): Deferred<CXResult<Config>> = deferred
