package io.cloudx.sdk.internal.config

/** Outcome of one `apply` call. */
internal sealed class ApplyResult(val wireName: String) {
    /** A new snapshot became current. */
    data class Applied(val diff: ConfigDiff) : ApplyResult("applied")

    /** Nothing changed. */
    object NoOp : ApplyResult("noop")

    /** Nothing merged; [reason] tells why. */
    data class Rejected(val reason: String) : ApplyResult("rejected")
}
