/*
 * Maps the SDK's kinds of active network onto the OpenRTB connectiontype codes 0 through 7, and
 * keeps a missing value as null so the field can be left out.
 */
package io.cloudx.sdk.internal.connectioninfo

/** Kind of the active network. */
internal enum class ConnectionType {
    Unknown,
    Ethernet,
    WIFI,
    MobileUnknown,
    Mobile2g,
    Mobile3g,
    Mobile4g,
    Mobile5g,
}

/** OpenRTB `connectiontype` code; null when there is no connection info. */
internal fun ConnectionType?.toOrtbConnectionType(): Int? = when (this) {
    // Null stays null rather than becoming 0, so having no info is sent differently from Unknown.
    null -> null
    ConnectionType.Unknown -> 0
    ConnectionType.Ethernet -> 1
    ConnectionType.WIFI -> 2
    ConnectionType.MobileUnknown -> 3
    ConnectionType.Mobile2g -> 4
    ConnectionType.Mobile3g -> 5
    ConnectionType.Mobile4g -> 6
    ConnectionType.Mobile5g -> 7
}
