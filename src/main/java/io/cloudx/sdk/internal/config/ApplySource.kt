package io.cloudx.sdk.internal.config

/**
 * The wireName string is the value reported for each source.
 */
internal enum class ApplySource(val wireName: String) {
    Init("init"),
    BackgroundRefresh("background_refresh"),
    AuctionEnvelope("auction_envelope"),

    /** Config applied from the debugger. */
    Debugger("debugger"),
}
