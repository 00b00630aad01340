package io.cloudx.sdk.internal.httpclient

/**
 * Health classification of a resolver; UNKNOWN when no verdict applies.
 */
internal enum class ResolverVerdict {
    HEALTHY,
    SUSPECT_DISJOINT,
    SUSPECT_SLOW,
    SUSPECT_FAILED,
    UNKNOWN,
}

/** The system resolver looks unhealthy (disjoint, slow or failed). */
internal fun ResolverVerdict.isSuspect(): Boolean =
    this == ResolverVerdict.SUSPECT_DISJOINT ||
        this == ResolverVerdict.SUSPECT_SLOW ||
        this == ResolverVerdict.SUSPECT_FAILED

/** A suspect resolver is worth a parallel request over cache-bypass DNS. */
internal val ResolverVerdict.warrantsHedge: Boolean
    get() = isSuspect()
