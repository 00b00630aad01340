/*
 * Reasons a lookup failed, each carrying the lowercase string written to reports in place of the
 * enum name.
 */
package io.cloudx.sdk.internal.httpclient

/** Why a resolution failed, reported as [wireValue]. */
internal enum class FailureReason(val wireValue: String) {
    INTERRUPTED("interrupted"),
    UNKNOWN("unknown"),
    NO_ACTIVE_NETWORK("no_active_network"),
    RESOLVER_UNAVAILABLE("resolver_unavailable"),
}
