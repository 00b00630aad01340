/*
 * Predicate true only for AdViewWrapperEvent Load and Error events.
 */
package io.cloudx.sdk.internal.ads.banner

private fun isLoadOrError(event: AdViewWrapperEvent): Boolean =
    event is AdViewWrapperEvent.Load || event is AdViewWrapperEvent.Error
