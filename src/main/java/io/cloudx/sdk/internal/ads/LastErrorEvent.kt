/*
 * Exposes a wrapper's latest post-load error as a StateFlow, so collectors always read the newest
 * value.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

/** Holds the last error an ad reported after loading; null while there is none. */
internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}
