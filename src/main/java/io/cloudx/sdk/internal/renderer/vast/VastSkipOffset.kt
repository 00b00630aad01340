package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Parsed VAST offset, either an absolute time or a percentage of the creative duration. */
internal sealed interface VastSkipOffset {
    /** `HH:MM:SS(.mmm)` — e.g. `skipoffset="00:00:05.000"` → Time(5s). */
    data class Time(val offset: Duration) : VastSkipOffset

    /** `N%` — percent of the creative duration. */
    data class Percent(val percent: Int) : VastSkipOffset
}
