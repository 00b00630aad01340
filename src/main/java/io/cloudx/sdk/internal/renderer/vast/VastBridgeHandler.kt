package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Callbacks for VAST player events, dispatched by [VastBridge] through its main handler. */
internal interface VastBridgeHandler {
    /**
     * All callbacks run on the main thread, after VastBridge has validated the payload.
     */
    fun onDurationKnown(duration: Duration)
    fun onPlaying()
    fun onTimeUpdate(position: Duration, duration: Duration)
    fun onEnded()
    fun onPause()
    fun onVolumeChange(volume: Double, muted: Boolean)
    fun onBufferingStart()
    fun onBufferingFinish()
    /**
     * code may be null when the page sends none; message is empty when absent.
     */
    fun onVideoError(code: Int?, message: String)
}
