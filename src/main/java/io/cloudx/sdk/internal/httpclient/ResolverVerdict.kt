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
