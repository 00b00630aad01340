/*
 * Player settings: close and skip delays as Durations, plus nullable mute, CTA, orientation and
 * DoubleEndCardConfig; clickableVideo defaults to false.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

internal data class PlayerConfig(
    val closeDelay: Duration,
    val skipDelay: Duration,
    val mutedByDefault: Boolean?,
    val clickableVideo: Boolean = false,
    val ctaText: String?,
    val orientation: String?,
    val decConfig: DoubleEndCardConfig?
)
