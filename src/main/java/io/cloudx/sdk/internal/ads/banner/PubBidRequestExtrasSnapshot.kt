/*
 * Exposes publisher bid request extras as a no-argument function that delegates to their snapshot.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.PubBidRequestExtras

private class PubBidRequestExtrasSnapshot(
    private val pubRequestExtras: PubBidRequestExtras
) : () -> Map<String, Any?> by pubRequestExtras::snapshot
