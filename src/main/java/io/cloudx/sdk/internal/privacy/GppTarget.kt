package io.cloudx.sdk.internal.privacy

/**
 * Targets within a GPP string that we may want to read.
 */
enum class GppTarget {
    /**
     * Maps to GPP section 2.
     */
    EU_TCF,
    /**
     * Maps to section 8.
     */
    US_CA,
    /**
     * Maps to section 7.
     */
    US_NATIONAL
}
