package io.cloudx.sdk.internal.config

/**
 * Per-tier list of keys whose published values differed between two snapshots: a hot list
 * and a cold list.
 *
 * Empty when no diffs.
 */
internal data class ConfigDiff(
    val hotChanged: List<String>,
    val coldChanged: List<String>,
) {
    /**
     * True only when both tiers are empty.
     */
    val isEmpty: Boolean get() = hotChanged.isEmpty() && coldChanged.isEmpty()

    companion object {
        val EMPTY = ConfigDiff(emptyList(), emptyList())
    }
}
