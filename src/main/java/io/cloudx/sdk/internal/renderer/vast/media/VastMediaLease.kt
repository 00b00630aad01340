package io.cloudx.sdk.internal.renderer.vast.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle to a single cached VAST video file. Calling [close] invokes the release callback. [close] is
 * idempotent — it performs the release at most once, so a caller closing its lease more than once
 * (e.g. both via an explicit try/finally *and* an [AutoCloseable.use] block) can't double-release.
 */
internal class VastMediaLease(
    /** The cached video file being leased. */
    val file: File,
    private val release: () -> Unit,
) : AutoCloseable {
    /**
     * The atomic flag keeps release to one call even when close races on two threads.
     */
    private val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets exactly one caller flip the flag, and only that caller runs release.
        if (closed.compareAndSet(false, true)) release()
    }
}
