package io.cloudx.sdk.internal.renderer.vast

/** Outcome of parsing a `Range` request header against a resource of known length. */
internal sealed class ByteRange {
    /** No usable range: serve the whole resource. */
    object NotRanged : ByteRange()

    /** The range selects no bytes of the resource (HTTP 416). */
    object Unsatisfiable : ByteRange()

    /** Inclusive byte offsets [first]..[last]. */
    data class Slice(val first: Long, val last: Long) : ByteRange()
}
