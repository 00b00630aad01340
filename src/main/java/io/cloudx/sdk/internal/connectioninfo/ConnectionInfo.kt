package io.cloudx.sdk.internal.connectioninfo

/** The active network and whether it is metered. */
internal data class ConnectionInfo(
    val type: ConnectionType,
    val isMetered: Boolean,
)
