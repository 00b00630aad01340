package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapperImpl.emitShow() {
    _event.emit(AdViewAdapterWrapperEvent.Show)
}
