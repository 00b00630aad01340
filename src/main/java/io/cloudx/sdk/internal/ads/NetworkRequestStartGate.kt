/*
 * A one-shot gate that lets a network request start at most once, optionally after a validator
 * approves it under the gate's lock. State leaves OPEN exactly once: to STARTED on success, DENIED
 * when the validator returns an error, or CLOSED via close(), and later tryStart calls return
 * false. A denial completes deniedStart with the validator's error.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal class NetworkRequestStartGate(private val commitValidator: (((() -> Unit) -> CloudXError?)?) = null) {

    private companion object {
        const val OPEN = 0
        const val STARTED = 1
        const val CLOSED = 2
        const val DENIED = 3
    }

    private val lock = Any()
    private var state = OPEN
    private val denied = CompletableDeferred<CloudXError>()

    val didStart: Boolean
        get() = synchronized(lock) { state == STARTED }

    val deniedStart: Deferred<CloudXError>
        get() = denied

    fun tryStart(): Boolean {
        val denial: CloudXError?
        val started = synchronized(lock) {
            if (state != OPEN) {
                denial = null
                false
            } else {
                // The validator gets a callback that marks the gate STARTED, so it can commit
                // inside its own critical section; if it returns null without calling it, the next
                // check still starts the gate.
                val validationError = commitValidator?.invoke { state = STARTED }
                if (validationError == null) {
                    if (state == OPEN) state = STARTED
                    denial = null
                    true
                } else {
                    state = DENIED
                    denial = validationError
                    false
                }
            }
        }
        // Done after the lock is released, so callers awaiting the denial never resume while the
        // gate's lock is held.
        denial?.let(denied::complete)
        return started
    }

    fun close() {
        synchronized(lock) {
            if (state == OPEN) state = CLOSED
        }
    }
}
