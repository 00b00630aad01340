package io.cloudx.sdk.internal.config

/**
 * Result of parsing a config envelope: absent, present with a [ConfigRevision] and the inner
 * config JSON, or malformed with a reason.
 */
internal sealed class EnvelopeParse {
    /**
     * Absent carries no data, so callers compare by identity rather than destructuring.
     */
    object Absent : EnvelopeParse()
    data class Present(val revision: ConfigRevision, val configJson: String) : EnvelopeParse()
    data class Malformed(val reason: String) : EnvelopeParse()
}
