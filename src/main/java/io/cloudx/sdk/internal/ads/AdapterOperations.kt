/*
 * Helpers shared by the wrappers around network adapters. One runs an adapter call on the thread
 * the adapter asks for. The other two keep an adapter's extra-info bundles so they can be merged
 * into later impression and click events.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

/**
 * Runs an adapter call on the thread its requirement asks for; ANY runs in the caller's context.
 */
internal suspend fun dispatchAdapterOperation(
    requirement: CloudXAdapterThreadRequirement,
    block: () -> Unit,
) {
    when (requirement) {
        CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
        // Runs the block through withIOContext, suspending the caller until the block returns.
        CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
        else -> block()
    }
}

/** A copy of an adapter's extra info, so later changes to the adapter's bundle are not seen. */
internal fun copyExtraInfo(extraInfo: Bundle?): Bundle? = extraInfo?.let { Bundle(it) }

/** Load-time extra info with the event's own extra info laid over it; null when both are null. */
internal fun mergeEventExtraInfo(loadExtraInfo: Bundle?, eventExtraInfo: Bundle?): Bundle? {
    if (loadExtraInfo == null) return eventExtraInfo
    if (eventExtraInfo == null) return loadExtraInfo
    // Copies loadExtraInfo first, so putAll never changes the caller's bundle; on a shared key the
    // event's value wins.
    return Bundle(loadExtraInfo).apply { putAll(eventExtraInfo) }
}
