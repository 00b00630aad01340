package io.cloudx.sdk.internal.ads

/** How long a network adapter took to initialize, and whether its init failed. */
internal data class AdapterInitOutcome(
    val initializeTimeMs: Long,
    val failed: Boolean,
)
