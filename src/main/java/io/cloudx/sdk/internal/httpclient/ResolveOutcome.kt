/*
 * Lists the outcomes of a host lookup, each with its lowercase wire string.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class ResolveOutcome(val wireValue: String) {
    ANSWERED("answered"),
    NXDOMAIN("nxdomain"),
    TIMEOUT("timeout"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
}
