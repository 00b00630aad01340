// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

import com.iab.omid.library.cloudxio.adsession.media.VastProperties

class AdEvents private constructor(private val session: RecordingAdSession) {
    fun impressionOccurred() = session.record("impression")

    fun loaded() = session.record("loaded")

    fun loaded(vastProperties: VastProperties) = session.record("loaded:skippable=${vastProperties.isSkippable}")

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession): AdEvents = AdEvents(adSession as RecordingAdSession)
    }
}
