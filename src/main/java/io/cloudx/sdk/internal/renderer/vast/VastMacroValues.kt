package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Runtime values resolvable into VAST macros. Unknown/null values cause the macro to be stripped. */
data class VastMacroValues(
    /** Content playhead position; nullable. */
    val contentPlayhead: Duration?,
    val assetUri: String?,
    val errorCode: Int?,
    /** Ad playhead position; nullable, not substituted into any macro. */
    val adPlayhead: Duration? = null,
)
