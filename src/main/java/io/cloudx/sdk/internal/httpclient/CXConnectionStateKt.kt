@file:JvmName("CXConnectionStateKt")

package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

/** Header (and header values) carrying the measured per-request connection disposition to the server. */
internal const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"
/**
 * These values are the complete wire vocabulary for the header; the server sees only these two
 * strings.
 */
internal const val CONNECTION_STATE_NEW = "new"
internal const val CONNECTION_STATE_REUSED = "reused"

/** Attach a fresh [CXConnectionState] to this request -- one state per request. */
internal fun Request.Builder.markInternal(): Request.Builder = tag(CXConnectionState::class.java, CXConnectionState())

/** Returns this request unchanged when it carries no [CXConnectionState], otherwise a copy with a fresh state. */
internal fun Request.withFreshConnectionState(): Request = when {
    // Untagged requests are returned unchanged and get no connection state; tagged ones are
    // rebuilt with a new state, so a retried or copied request never shares the earlier consumed
    // state.
    tag(CXConnectionState::class.java) == null -> this
    else -> newBuilder().markInternal().build()
}
