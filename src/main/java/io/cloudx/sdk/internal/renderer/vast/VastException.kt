package io.cloudx.sdk.internal.renderer.vast

/**
 * Typed VAST failure carrying a VAST error code plus the `<Error>` URLs
 * collected from Wrapper blocks, which the caller can fire via
 * [VastEventTracker.fireError].
 */
internal class VastException(
    /** The VAST error code. */
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    /**
     * `<Error>` URLs collected from Wrapper blocks walked before the failure.
     */
    val wrapperErrorUrls: List<String> = emptyList()
) : RuntimeException(message, cause)
