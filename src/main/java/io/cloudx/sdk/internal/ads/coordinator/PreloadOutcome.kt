/*
 * Result of one preload attempt: a loaded fill entry or failure.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal sealed class PreloadOutcome {

    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()

    data object Failed : PreloadOutcome()
}
