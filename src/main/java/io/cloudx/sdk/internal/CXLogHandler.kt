/*
 * Declares the sink that CXLogger hands every entry to, with optional hooks for being added and
 * removed.
 */
package io.cloudx.sdk.internal

/**
 * Receives the entries that [CXLogger] dispatches.
 */
internal interface CXLogHandler {
    fun log(entry: CXLogger.LogEntry)

    /** Called once when the handler is added to [CXLogger]. */
    fun onAdded() {}

    /** Called once when the handler is removed from [CXLogger]. */
    fun onRemoved() {}
}
