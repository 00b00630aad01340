// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession.media

import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.RecordingAdSession

class MediaEvents private constructor(private val session: RecordingAdSession) {
    /**
     * Volume is not checked here; the OM SDK rejects values outside 0 to 1.
     */
    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0f) { "Invalid Media duration" }
        session.record("start")
    }

    fun firstQuartile() = session.record("firstQuartile")
    fun midpoint() = session.record("midpoint")
    fun thirdQuartile() = session.record("thirdQuartile")
    fun complete() = session.record("complete")
    fun pause() = session.record("pause")
    fun resume() = session.record("resume")
    fun bufferStart() = session.record("bufferStart")
    fun bufferFinish() = session.record("bufferFinish")
    fun skipped() = session.record("skipped")

    fun volumeChange(mediaPlayerVolume: Float) = session.record("volumeChange")

    fun adUserInteraction(interactionType: InteractionType) = session.record("adUserInteraction:$interactionType")

    fun playerStateChange(playerState: PlayerState) = session.record("playerStateChange:$playerState")

    companion object {
        // The OM SDK's native-owner and not-yet-started checks are skipped here.
        @JvmStatic
        fun createMediaEvents(adSession: AdSession): MediaEvents = MediaEvents(adSession as RecordingAdSession)
    }
}
