package io.cloudx.sdk.internal.renderer.vast

/**
 * Resolved `<Tracking event="progress">`: the milestone offset plus the pings to fire once it's reached. A tag
 * can carry several progress milestones, each with its own offset and URL list.
 */
internal data class VastProgressEvent(
    val offset: VastSkipOffset,
    val urls: List<String>,
)
