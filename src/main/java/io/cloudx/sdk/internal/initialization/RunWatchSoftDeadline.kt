/*
 * Invokes the given soft-deadline watcher and suspends until it returns.
 */
package io.cloudx.sdk.internal.initialization

private suspend fun runWatchSoftDeadline(watchSoftDeadline: suspend () -> Unit) {
    watchSoftDeadline()
}
