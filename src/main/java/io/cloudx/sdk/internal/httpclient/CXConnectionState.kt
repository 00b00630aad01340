package io.cloudx.sdk.internal.httpclient

/**
 * Per-request connection state, attached to a request via [markInternal] so the server can see
 * whether the client measured a fresh or a reused connection, without touching request bodies.
 *
 * [newConnection] is null until it is resolved (`true` = fresh connection, `false` = pooled/reused
 * connection). [headerValue] is the value stamped at [HEADER_CONNECTION_STATE]; an unknown (null)
 * state is reported as [CONNECTION_STATE_NEW].
 */
internal class CXConnectionState {
    /** True for a fresh (non-pooled) connection, false for a reused one, null while unknown. */
    @Volatile
    var newConnection: Boolean? = null

    /** True once [consumeHeaderValue] has emitted a value for this state. */
    @Volatile
    private var stamped: Boolean = false

    /**
     * The wire value for this state: [CONNECTION_STATE_REUSED] when an acquired connection was pooled,
     * [CONNECTION_STATE_NEW] otherwise (a fresh connection, or -- defensively -- an unknown state).
     */
    fun headerValue(): String = if (newConnection == false) CONNECTION_STATE_REUSED else CONNECTION_STATE_NEW

    /**
     * Emit this request's wire value and consume the resolved state. Once a value has been emitted, a later
     * call with no newly resolved state reports [CONNECTION_STATE_REUSED]. Synchronized so the read-and-reset
     * is atomic.
     */
    @Synchronized
    fun consumeHeaderValue(): String {
        // The first call reports the resolved state (unknown counts as new); once stamped, an
        // unresolved state means no fresh resolution happened since, so the call reports reused.
        val value = if (stamped && newConnection == null) CONNECTION_STATE_REUSED else headerValue()
        // The state is reset so the next emission depends only on a newly resolved value, never on
        // a stale one.
        newConnection = null
        stamped = true
        return value
    }
}
