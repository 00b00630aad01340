/*
 * Returns true only for Load or Error events and false for every other wrapper event.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

internal fun isLoadOrError(it: RewardedAdapterWrapperEvent): Boolean {
    return it is RewardedAdapterWrapperEvent.Load || it is RewardedAdapterWrapperEvent.Error
}
