/*
 * Returns true only for Load or Error events, false for all others.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

internal fun isLoadOrError(it: AppOpenAdapterWrapperEvent): Boolean {
    return it is AppOpenAdapterWrapperEvent.Load || it is AppOpenAdapterWrapperEvent.Error
}
