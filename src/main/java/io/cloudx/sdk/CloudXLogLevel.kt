/*
 * Log levels ordered by priority, with NONE set high enough to drop every entry.
 */
package io.cloudx.sdk

/**
 * Log levels of the SDK, from the most verbose to [NONE], which turns logging off.
 *
 * @property priority Rises with severity; an entry is written when its priority is at or above
 * the minimum level's.
 */
public enum class CloudXLogLevel(public val priority: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    /**
     * Int.MAX_VALUE: as the minimum level, no entry reaches it.
     */
    NONE(Int.MAX_VALUE),
}
