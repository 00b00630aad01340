package io.cloudx.sdk.internal.ads.banner

/**
 * True only for Load or Error; every other event kind returns false.
 */
private fun isLoadOrError(event: AdViewAdapterWrapperEvent): Boolean =
    event is AdViewAdapterWrapperEvent.Load || event is AdViewAdapterWrapperEvent.Error
