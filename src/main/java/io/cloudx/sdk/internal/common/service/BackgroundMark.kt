package io.cloudx.sdk.internal.common.service

/**
 * A point-in-time read of [AppBackgroundLatch].
 */
internal data class BackgroundMark(
    val backgrounded: Boolean,
    val stops: Long,
    val known: Boolean,
)
