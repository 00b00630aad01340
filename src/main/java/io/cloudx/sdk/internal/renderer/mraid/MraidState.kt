/*
 * MRAID lifecycle states; value is the lowercase name passed to the creative's onStateChange.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal enum class MraidState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden")
}
