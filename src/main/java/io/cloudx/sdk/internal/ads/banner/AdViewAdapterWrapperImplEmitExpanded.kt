package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapperImpl.emitExpanded() {
    _event.emit(AdViewAdapterWrapperEvent.Expanded)
}
