package io.cloudx.sdk

/**
 * Outcome of a quality-gate evaluation: `Allowed` or `Blocked(reason)`.
 */
public sealed class CloudXAdQualityVerdict {

    /** The ad is allowed to render. */
    public object Allowed : CloudXAdQualityVerdict() {
        /**
         * Gives the singleton a stable readable name in logs, since an object has no data-class
         * toString.
         */
        override fun toString(): String = "Allowed"
    }

    /** The ad is blocked. [reason] is optional. */
    public data class Blocked(public val reason: String?) : CloudXAdQualityVerdict()
}
