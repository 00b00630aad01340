package io.cloudx.sdk.internal.ads.banner

import android.view.View

internal suspend fun BannerAdapterDelegateImpl.emitAdLoaded(view: View) {

    // Only the first loaded view is added to the container.
    if (loadedView == null) {
        adViewContainer.onAdd(view)
        loadedView = view
    }

    // Load is emitted on every call, even when the view was ignored.
    _event.emit(BannerAdapterDelegateEvent.Load)
}
