package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapperImpl.emitImpression() {
    _event.emit(AdViewAdapterWrapperEvent.Impression)
}
