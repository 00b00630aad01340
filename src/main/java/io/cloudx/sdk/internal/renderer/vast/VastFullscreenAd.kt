package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Used only when neither the player delay nor the skipoffset gives a value.
 */
val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.toDuration(DurationUnit.SECONDS)

/** Skip floor: the resolved skip offset, or [DEFAULT_VIDEO_SKIP_FLOOR] when none resolves. */
fun resolveSkipFloor(playerSkipDelay: Duration, skipOffset: VastSkipOffset?, duration: Duration): Duration =
    resolveRewardedSkipOffset(
        playerSkipDelay = playerSkipDelay,
        skipOffset = skipOffset,
        duration = duration,
    ) ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Resolves the skip offset WITHOUT the visual Skip-control default: a positive player skip delay wins;
 * otherwise the VAST skipoffset is used (a time, or a percentage of a positive duration).
 */
fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration? {
    // Zero or negative player delays fall through to the skipoffset.
    playerSkipDelay.takeIf { it.isPositive() }?.let { return it }
    // A percent offset scales the duration: 25% of 20s gives 5s. A Time offset is returned as is,
    // even when zero.
    return when (skipOffset) {
        is VastSkipOffset.Time -> skipOffset.offset
        is VastSkipOffset.Percent ->
            if (duration.isPositive()) duration * (skipOffset.percent / 100.0) else null
        // Null here makes resolveSkipFloor fall back to 5 seconds.
        null -> null
    }
}
