/*
 * Contract for a fullscreen ad that can be loaded, shown and destroyed, with a Listener receiving
 * its load, show, impression, completion, click and hide outcomes.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXDestroyable

internal interface FullscreenAd : CloudXDestroyable {
    fun load()

    fun show()

    fun getListener(): Listener

    interface Listener {
        fun onLoad()

        fun onLoadError()

        fun onShow()

        fun onShowError()

        fun onImpression()

        fun onComplete()

        fun onClick()

        fun onHide()
    }
}
