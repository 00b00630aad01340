/*
 * Callbacks MraidManager raises to its owner: ready after load, approved URL opens, interstitial
 * close, content errors and interstitial orientation requests.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal interface MraidManagerListener {

    fun onMraidReady()
    fun onMraidOpenUrl(url: String)
    fun onMraidClose()
    fun onMraidContentError(mediaType: String, src: String, error: String)

    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
}
