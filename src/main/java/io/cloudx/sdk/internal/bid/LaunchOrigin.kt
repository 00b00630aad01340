/*
 * A two-value enum that tells a PREFETCH launch origin from a REFILL one.
 */
package io.cloudx.sdk.internal.bid

internal enum class LaunchOrigin {
    PREFETCH,
    REFILL
}
